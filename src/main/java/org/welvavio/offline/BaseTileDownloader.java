/*
 * Keeps a persisted queue of tile-file downloads, gets signed URLs for them and hands them to a
 * subclass-supplied native downloader, then turns that downloader's callbacks into aggregated
 * DownloadUpdate events. The queue is loaded from a DAO setting as JSON on first use. Every change
 * to it is written back by commitQueueNoLock while queueLock is held. fileLookup indexes the same
 * Download objects by lower-cased file name for duplicate checks and to detect removal. Data moves
 * from queueDownloads to startDownloads, which signs URLs through updateDownloadUrl and calls
 * addNativeDownload, then to updateHandler, which matches native updates by signed URL, finalizes
 * or records failures, and publishes through the subject.
 */
package org.welvavio.offline;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.UsageQuota;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.NativeDownloadUpdate;
import org.welvavio.offline.model.TileFileName;

public abstract class BaseTileDownloader implements TileDownloader {

    /**
     * Setting key under which the whole queue is stored as a JSON array.
     */
    public final static String DOWNLOADS_KEY = "downloads_queue";
    /**
     * Gson needs this generic type token to rebuild a List of Download objects rather than a list
     * of raw maps.
     */
    public final static Type DOWNLOAD_LIST_TYPE = new TypeToken<List<Download>>() {}.getType();
    /**
     * A BehaviorSubject replays its latest value, so a new subscriber at once sees current
     * progress, starting from an empty per-type map.
     */
    protected BehaviorSubject<DownloadUpdate> subject = BehaviorSubject.createDefault(new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS, new HashMap<String, Triplet<Integer, Long, Integer>>(), null));

    /**
     * Null until lazyLoadQueue runs; every read or change happens under queueLock.
     */
    private List<Download> queue;
    private final Object queueLock = new Object();
    /**
     * Keys are lower-cased file names, so names differing only in case count as the same download.
     */
    private final Map<String, Download> fileLookup = new HashMap<>();
    private final Gson gson = new Gson();
    private final LocalTileProvider tileStore;
    private final APIClient apiClient;
    private final SQLiteDAO dao;
    protected final ILogger logger;
    /**
     * Overwritten by each queued item and by each loaded entry, so it holds the account id of the
     * last one processed.
     */
    protected String accountId;

    protected BaseTileDownloader(LocalTileProvider tileStore, APIClient apiClient, SQLiteDAO dao, ILogger logger) {
        this.tileStore = tileStore;
        this.apiClient = apiClient;
        this.dao = dao;
        this.logger = logger;
    }

    @Override
    public Observable<DownloadUpdate> getUpdates() {
        return subject;
    }

    @Override
    public IJSONObject getDownloadableTiles(int[] bounds) {
        try {
            dao.open();
            UserAccount account = dao.getOfflineAccount();
            dao.close();
            IJSONArray boundsJson = RuntimeProperties.getJSONProvider().getJSONArray();
            for (int bound : bounds) { boundsJson.add(bound); }
            IJSONObject boundsObj = RuntimeProperties.getJSONProvider().getJSONObject();
            boundsObj.put("bounds", boundsJson);
            Pair<Integer, IJSONObject> result = apiClient.request(account, "GET", "/offline/boundedGlobalTiles", boundsObj);
            return result.getSecond();
        } catch (NetworkFailureException e) {
            logger.e("Failed to get downloadable tiles", e);
        }
        return null;
    }

    @Override
    public IJSONObject getDownloadQuota() {
        IJSONObject response = RuntimeProperties.getJSONProvider().getJSONObject();
        dao.open();
        UserAccount account = dao.getOfflineAccount();
        dao.close();
        try {
            response.put("quota", apiClient.request(account, "GET", "/api/v1/acct/" + account.getId() + "/" + "mbtiles/quotawarning", null).getSecond());
            response.put("network", 10);
        } catch (NetworkFailureException e) {
            logger.w(e.toString());
            response.put("network", 0);
        }
        return response;
    }

    @Override
    public IJSONObject getStorage() {
        IJSONObject response = RuntimeProperties.getJSONProvider().getJSONObject();
        UsageQuota[] storages = tileStore.getStorageUsage();
        IJSONObject storageJson = RuntimeProperties.getJSONProvider().getJSONObject();
        if (storages.length > 0) {
            storageJson.put("total", storages[0].getTotal() / 1000L / 1000L);
            storageJson.put("used", storages[0].getUsed() / 1000L / 1000L);
        } else {
            storageJson.put("total", 0);
            storageJson.put("used", 0);
        }
        response.put("storage", storageJson);
        return response;
    }

    @Override
    public void queueDownloads(List<DownloadFileSize> tileFiles, String groupAccountId) {
        this.queueDownloads(tileFiles, groupAccountId, true);
    }

    /**
     * Entries whose file name is already queued, ignoring case, are skipped; the new ones are
     * persisted in one commit before the lock is released.
     */
    public void queueDownloads(List<DownloadFileSize> tileFiles, String quotaAccountId, boolean autoStart) {
        lazyLoadQueue();
        logger.i("Queuing " + tileFiles.size() + " new tile downloads");
        int queueInitSize;
        int queueSize;
        synchronized (queueLock) {
            queueInitSize = queue.size();
            for (DownloadFileSize fileWithSize : tileFiles) {
                String filename = fileWithSize.id;
                if (fileLookup.containsKey(filename.toLowerCase())) continue;
                TileFileName model = TileFileName.parse(filename);
                // The incoming size is scaled by 1000 × 1000 in long arithmetic, so a size of 12
                // becomes 12,000,000 bytes.
                long size = fileWithSize.size * 1000L * 1000L;
                Download download = new Download(model.getS3Path(),
                        model.getName(),
                        size,
                        quotaAccountId,
                        System.currentTimeMillis());
                accountId = quotaAccountId;
                queue.add(download);
                fileLookup.put(download.fileName.toLowerCase(), download);
                download.bytesRemaining = size;
            }
            queueSize = queue.size();
            commitQueueNoLock();
        }
        logger.i("Finished queuing " + (queueSize - queueInitSize) + " files");
        // A progress update is sent only when the queue goes from empty to non-empty; later
        // additions show up in the next update.
        if (queueInitSize == 0 && queueSize > 0) {
            sendUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS);
        }
        if (autoStart) {
            startDownloadsAsync();
        }
    }

    @Override
    public void startDownloadsAsync() {
        // Each call starts a new thread; startLock inside startDownloads makes overlapping calls
        // run one after another.
        new Thread(this::startDownloads).start();
    }

    /**
     * Serializes whole start passes, so two passes cannot both pick the same not-yet-started
     * download before inProgress is set.
     */
    private final Object startLock = new Object();
    public void startDownloads() {
        lazyLoadQueue();
        synchronized (startLock) {
            // Candidates are copied under queueLock so the network calls below run without holding
            // it.
            List<Download> forStarting = new ArrayList<>();
            synchronized (queueLock) {
                for (Download d : queue) {
                    if (d.inProgress) continue;
                    // Clearing lastFailure makes sendUpdate count a retried download as pending
                    // again instead of failed.
                    d.lastFailure = null;
                    forStarting.add(d);
                }
            }
            for (Download d : forStarting) {
                String previousUrl = "";
                // A URL is re-signed when missing or when it expires within 300 seconds; one
                // expiring 200 seconds from now is refreshed.
                if (d.signedUrl == null || d.signedExpires < System.currentTimeMillis() / 1000 + 300) {
                    logger.i("Getting download URL for " + d.fileName);
                    // updateDownloadUrl has already counted the failure; the download stays queued
                    // and is retried on a later pass.
                    if (!updateDownloadUrl(d)) continue;
                    logger.i("Got download URL: " + d.signedUrl);
                }
                synchronized (queueLock) {
                    // cancel or a finished native download may have removed the entry while the
                    // sign request was running.
                    if (!fileLookup.containsKey(d.fileName.toLowerCase())) {
                        logger.i("Download " + d.fileName + " was removed from queue while updating URL");
                        continue;
                    }
                }
                // The download starts again from the beginning, so the whole size is counted as
                // remaining.
                d.bytesRemaining = d.size;
                addNativeDownload(d.signedUrl, previousUrl);
                d.inProgress = true;
                sendUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS);
            }
        }
    }

    @Override
    public void cancel() {
        lazyLoadQueue();
        synchronized (queueLock) {
            queue.clear();
            commitQueueNoLock();
            fileLookup.clear();
            subject.onNext(new DownloadUpdate(DownloadUpdate.UPDATE_TYPE_PROGRESS, new HashMap<String, Triplet<Integer, Long, Integer>>(), null));
        }
    }

    @Override
    public void deleteTiles(List<DownloadFileSize> tileFiles) {
        for (DownloadFileSize tileFile : tileFiles) {
            tileStore.deleteFile(tileFile.id);
        }
        tileStore.reset();
    }


    @Override
    public Download getQueuedFile(String fileName) {
        lazyLoadQueue();
        synchronized (queueLock) {
            for (Download d : queue) {
                if (d.fileName.equals(fileName)) return d;
            }
            return null;
        }
    }
    /**
     * Returns true only when the API answers with a body; the expiry is set locally to 86,400
     * seconds from now rather than read from the response. Either way the change to the entry is
     * persisted.
     */
    protected boolean updateDownloadUrl(Download d) {
        boolean success = false;
        IJSONObject apiRequest = RuntimeProperties.getJSONProvider().getJSONObject();
        apiRequest.put("key", d.url);
        try {
            dao.open();
            UserAccount account = dao.getOfflineAccount();
            dao.close();
            Pair<Integer, IJSONObject> result = apiClient.request(account, "GET", "/api/v1/acct/" + d.accountId + "/mbtiles/sign", apiRequest);
            IJSONObject apiResponse = result.getSecond();
            synchronized (queueLock) {
                if (apiResponse != null) {
                    d.signedUrl = apiResponse.getString("url");
                    d.signedExpires = System.currentTimeMillis() / 1000 + (24 * 60 * 60);
                    success = true;
                } else {
                    d.failures += 1;
                }
                commitQueueNoLock();
            }
        } catch (NetworkFailureException e) {
            e.printStackTrace();
            synchronized (queueLock) {
                d.failures += 1;
                d.lastFailure = "Could not get signed url: " + e.getMessage();
                commitQueueNoLock();
            }
        }
        return success;
    }

    @Override
    public String getQueueJson() {
        lazyLoadQueue();
        synchronized (queueLock) {
            String json = gson.toJson(queue);
            return json;
        }
    }

    /**
     * The entry is removed and committed only after the file is copied into tile storage. The
     * temporary file at data is deleted whether or not the copy returns normally.
     */
    private void finalizeDownload(Download target, String data) throws Exception {
        logger.i("Finalizing download for " + target.fileName);
        try {
            tileStore.copyNewFile(target.fileName, data);
        } finally {
            new File(data).delete();
        }
        synchronized (queueLock) {
            queue.remove(target);
            fileLookup.remove(target.fileName.toLowerCase());
            commitQueueNoLock();
        }
    }
    /**
     * The fifth failure removes the entry for good; below that it stays queued with inProgress
     * cleared so the next start pass retries it.
     */
    private void handleFailedFile(Download target, String message) {
        synchronized (queueLock) {
            target.failures += 1;
            target.lastFailure = message;
            target.inProgress = false;
            if (target.failures >= 5) {
                queue.remove(target);
                fileLookup.remove(target.fileName.toLowerCase());
            }
            commitQueueNoLock();
        }
    }

    private Triplet<Integer, Long, Integer> sendUpdate(int type) {
        return sendUpdate(type, null);
    }

    /**
     * Builds per-type triplets of (pending files, bytes remaining, failed files). An entry with a
     * non-empty lastFailure counts as failed rather than pending, but its bytes are still added.
     * Two entries of one type with 100 and 50 bytes left, one failed, give (1, 150, 1). The return
     * value holds the totals for Download.TYPE_ANY.
     */
    private Triplet<Integer, Long, Integer> sendUpdate(int type, String target) {
        HashMap<String, Triplet<Integer, Long, Integer>> byType = new HashMap<>();
        synchronized (queueLock) {
            for (Download d : queue) {
                Triplet<Integer, Long, Integer> prev = byType.get(d.getType());
                int failCount = 0;
                if (prev == null) prev = new Triplet<>(0, 0L, 0);
                if (StringUtils.isNotEmpty(d.lastFailure)) failCount = 1;
                byType.put(d.getType(), new Triplet<>(prev.getFirst() + 1 - failCount, prev.getSecond() + d.bytesRemaining, prev.getThird() + failCount));
            }
        }
        DownloadUpdate update = new DownloadUpdate(type, byType, target);
        subject.onNext(update);
        return new Triplet<>(update.getFilesRemaining(Download.TYPE_ANY), update.getBytesRemaining(Download.TYPE_ANY), update.getFailureCount(Download.TYPE_ANY));
    }

    /**
     * Double-checked so the usual already-loaded path takes no lock; a missing setting defaults to
     * "[]", giving an empty queue.
     */
    private void lazyLoadQueue() {
        if (queue != null) return;
        synchronized (queueLock) {
            if (queue != null) return;
            queue = gson.fromJson(dao.getSetting(DOWNLOADS_KEY, "[]"), DOWNLOAD_LIST_TYPE);
            for (Download d : queue) {
                fileLookup.put(d.fileName.toLowerCase(), d);
                accountId = d.accountId;
            }
        }
    }
    /**
     * Takes no lock itself; every caller holds queueLock so the saved JSON matches the list.
     */
    private void commitQueueNoLock() {
        dao.open();
        dao.putSetting(DOWNLOADS_KEY, gson.toJson(queue));
        dao.close();
    }

    /**
     * Native updates are tied to queue entries only by signed URL, so an update for a re-signed or
     * removed URL is logged and ignored.
     */
    protected Consumer<NativeDownloadUpdate> updateHandler = new Consumer<NativeDownloadUpdate>() {
        @Override
        public void accept(NativeDownloadUpdate nativeUpdate) {
            int updateType = DownloadUpdate.UPDATE_TYPE_PROGRESS;

            logger.d(nativeUpdate.toString());
            Download target = null;
            synchronized (queueLock) {
                for (Download download : queue) {
                    String test = download.signedUrl;
                    if (test != null && test.equals(nativeUpdate.url)) {
                        target = download;
                        break;
                    }
                }
            }

            if (target == null) {
                logger.i("Received update for unknown URL (" + nativeUpdate.type + "/" + nativeUpdate.data + ") " + nativeUpdate.url);
                return;
            }

            // Set before the type check, so a finished update (which carries 0) clears the
            // remaining count.
            target.bytesRemaining = nativeUpdate.bytesRemaining;

            // 1 = finished, 2 = failed
            if (nativeUpdate.type == NativeDownloadUpdate.UPDATE_FINISHED) {
                try {
                    // If copying into tile storage throws, the file counts as a failure instead of
                    // finished, and the temporary file is still deleted.
                    finalizeDownload(target, nativeUpdate.data);
                    updateType = DownloadUpdate.UPDATE_TYPE_FILE_FINISHED;
                } catch (Exception e) {
                    handleFailedFile(target, e.getMessage());
                }
            } else if (nativeUpdate.type == NativeDownloadUpdate.UPDATE_FAIL) {
                handleFailedFile(target, nativeUpdate.data);
            }

            Triplet<Integer, Long, Integer> measure = sendUpdate(updateType, target.fileName);
            // A queue-finished event follows when no pending files remain and the update type is
            // non-zero.
            if (measure.getFirst() == 0 && updateType != 0) sendUpdate(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED);
        }
    };

    /**
     * previousUrl lets the implementation replace an earlier URL for the same download;
     * startDownloads always passes an empty string.
     */
    protected abstract void addNativeDownload(String url, String previousUrl);
}
