/*
 * Downloads queued URLs one at a time into temporary files and publishes progress, finished and
 * failed events through a PublishSubject. The queue is drained either on the caller's thread by
 * processQueueOnce or by one background loop from startLoopAsync that waits on signal when idle.
 * Once the loop thread exists, synchronous processing is refused. cancelAll empties the queue and
 * raises shouldAbort, which the copy loop checks between chunks.
 */
package org.welvavio.offline;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.welvavio.base.util.Pair;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ILogger;
import org.welvavio.offline.model.NativeDownloadUpdate;

public class BasicNativeTileDownloader {

    /**
     * A PublishSubject does not replay, so subscribers only see events emitted after they
     * subscribe.
     */
    private final PublishSubject<NativeDownloadUpdate> subject = PublishSubject.create();
    private final Queue<String> urls = new ConcurrentLinkedQueue<String>();
    private final Object signal = new Object();
    private final ILogger log;
    private Thread downloadThread = null;
    private String currentUrl = null;
    private volatile boolean shouldAbort = false;

    public BasicNativeTileDownloader(ILogger log) {
        this.log = log;
    }

    public Observable<NativeDownloadUpdate> getUpdates() {
        return this.subject;
    }

    /**
     * Queue.remove drops a single matching entry; notifying under signal after the add means a
     * waiting loop wakes and sees the new URL.
     */
    public void addURL(String url, String previousUrl) {
        synchronized (this) {
            urls.remove(previousUrl);
            urls.add(url);
        }
        synchronized (this.signal) {
            signal.notify();
        }
    }

    /**
     * The running download stops at its next chunk check; an idle loop is not woken.
     */
    public void cancelAll() {
        synchronized (this) {
            urls.clear();
            shouldAbort = true;
        }
    }

    private void processQueue() {
        while (urls.size() > 0) {
            synchronized (this) {
                this.currentUrl = urls.poll();
                // Clearing the flag here keeps a cancel that arrived between downloads from
                // aborting the next one.
                shouldAbort = false;
            }
            // poll can return null if cancelAll empties the queue between the size check and the
            // poll.
            if (this.currentUrl == null) return;
            downloadCurrentUrl();
            this.currentUrl = null;
        }
    }

    private void downloadCurrentUrl() {
        long lastUpdate = 0;
        File tempFile = null;
        long bytes = 0;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            log.i("Downloading " + this.currentUrl);
            Pair<InputStream, Long> download = getDownloadStream();
            // URLConnection reports -1 when the length is unknown; this value is counted down as
            // chunks arrive.
            bytes = download.getSecond();
            tempFile = File.createTempFile("offline-tile", "mbtiles");
            tempFile.deleteOnExit();
            InputStream stream = download.getFirst();
            bis = new BufferedInputStream(stream);
            fos = new FileOutputStream(tempFile);
            byte data[] = new byte[1024];
            int count;
            while ((count = bis.read(data, 0, 1024)) != -1) {
                // The abort flag is checked once per 1024-byte chunk, so cancelling takes effect
                // within one read.
                synchronized (this) {
                    if (shouldAbort) {
                        log.i("Aborting download of " + this.currentUrl);
                        fos.close();
                        bis.close();
                        tempFile.delete();
                        shouldAbort = false;
                        return;
                    }
                }
                fos.write(data, 0, count);
                bytes -= count;
                long now = System.currentTimeMillis();
                // At most one progress event per interval; because lastUpdate starts at 0, the
                // first chunk always reports.
                if (now - getUpdateInterval() > lastUpdate) {
                    lastUpdate = now;
                    log.d("Download progress: " + bytes);
                    // 0 = progress
                    this.subject.onNext(new NativeDownloadUpdate(NativeDownloadUpdate.UPDATE_PROGRESS, currentUrl, bytes, null));
                }
            }
            fos.close();
            bis.close();
            // 1 = finished
            this.subject.onNext(new NativeDownloadUpdate(NativeDownloadUpdate.UPDATE_FINISHED, currentUrl, 0L, tempFile.getAbsolutePath()));
        } catch (Exception e) {
            log.w("Error downloading " + currentUrl + " (" + e.getMessage() + ")");
            if (fos != null) try { fos.close(); } catch (IOException ignored) { }
            if (bis != null) try { bis.close(); } catch (IOException ignored) { }
            if (tempFile != null && tempFile.exists()) tempFile.delete();
            // 2 = failed
            this.subject.onNext(new NativeDownloadUpdate(NativeDownloadUpdate.UPDATE_FAIL, currentUrl, bytes, e.getMessage()));
        }
    }

    protected Pair<InputStream, Long> getDownloadStream() throws IOException {
        URLConnection connection = RequestUtil.open(this.currentUrl);
        // Connect timeout 10 s and read timeout 20 s, in milliseconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        long bytes = connection.getContentLength();
        return new Pair<>(connection.getInputStream(), bytes);
    }

    protected int getUpdateInterval() {
        return 1000;
    }

    /**
     * Throws once startLoopAsync has created the thread, so the two modes never drain the queue at
     * the same time.
     */
    public void processQueueOnce() {
        if (downloadThread != null) {
            throw new UnsupportedOperationException("Instance can't switch from async to sync");
        }
        processQueue();
    }

    /**
     * Only the first call starts a thread. The emptiness check and the wait share the signal lock
     * with addURL's notify, so a URL added just before waiting is not missed; an interrupt ends
     * the thread.
     */
    public void startLoopAsync() {
        synchronized (this) {
            if (downloadThread == null) {
                this.downloadThread = new Thread() {
                    @Override
                    public void run() {
                        log.i("Tile download thread started");
                        while (true) {
                            processQueue();
                            log.i("Download thread finished queue. Waiting for new downloads");
                            synchronized (signal) {
                                try {
                                    if (urls.isEmpty()) signal.wait();
                                } catch (InterruptedException e) {
                                    log.i("Download thread was interrupted");
                                    return;
                                }
                            }
                        }
                    }
                };
                this.downloadThread.start();
            }
        }
    }
}
