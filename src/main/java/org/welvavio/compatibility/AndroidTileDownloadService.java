/*
 * Bound Android service that runs a BasicNativeTileDownloader and shows its progress as a
 * foreground notification. The client binds with a JSON payload whose id names the account; onBind
 * stores that id and returns a Client binder. Through the binder the client queues URLs, cancels,
 * pushes progress text and finally ends the service. The downloader is created lazily on the first
 * queue or cancel call, and its updates are relayed on the main thread into a PublishSubject that
 * clients read through getUpdates.
 */
package org.welvavio.compatibility;

import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.mobile.CTNotificationChannel;
import org.welvavio.mobile.CancelDownloadsButtonReceiver;
import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.TileViewerActivity;
import org.welvavio.offline.BasicNativeTileDownloader;
import org.welvavio.offline.model.NativeDownloadUpdate;

/**
 * Android implementation of tile download service.
 */
public class AndroidTileDownloadService extends Service {

    /**
     * Notification ID used for every startForeground call, so each progress update replaces the
     * same notification.
     */
    public static final int NOTIFICATION_DOWNLOADS = 110;
    /**
     * Relays downloader updates to bound clients. As a PublishSubject it delivers only the updates
     * emitted after a client subscribes.
     */
    private PublishSubject<NativeDownloadUpdate> subject = PublishSubject.create();
    private BasicNativeTileDownloader downloads;
    private String accountId;
    private Disposable subscription;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("mapapp.downloads", "creating service " + Thread.currentThread().getId());

        CTNotificationChannel.setup(this);
    }

    @Override
    public void onDestroy() {
        // Stops relaying downloader updates once the service is torn down.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("mapapp.downloads", "starting service");
        String payload = intent.getStringExtra("payload");
        // Reads the account id from the start intent's JSON payload, the same way onBind does.
        accountId = RuntimeProperties.getJSONProvider().getJSONObject(payload).getString("id");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a notification whose tap reopens TileViewerActivity with a payload carrying the
     * account id and whose Cancel action broadcasts to CancelDownloadsButtonReceiver. Calling
     * startForeground again with the same ID updates that notification in place.
     */
    private void updateAndStartForeground(String progress) {
        Intent notificationIntent = new Intent(this, TileViewerActivity.class);
        Map<String, Object> stubJSON = new HashMap<>();
        stubJSON.put("id", accountId);
        notificationIntent.putExtra("payload", new Gson().toJson(stubJSON));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelIntent = new Intent(this, CancelDownloadsButtonReceiver.class);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);

        NotificationCompat.Builder ncb =
                new NotificationCompat.Builder(this, CTNotificationChannel.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_download)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(progress)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pendingIntent)
                        .addAction(R.drawable.ic_notify_cancel, "Cancel", cancelPendingIntent);

        startForeground(NOTIFICATION_DOWNLOADS, ncb.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("mapapp.downloads", "binding to service");
        // The downloader only binds the service, with the same "payload" as a start intent.
        accountId = RuntimeProperties.getJSONProvider().getJSONObject(intent.getStringExtra("payload")).getString("id");
        return new Client();
    }

    public boolean onUnbind(Intent intent) {
        Log.i("mapapp.downloads", "unbinding from service");
        return super.onUnbind(intent);
    }

    public class Client extends Binder {

        /**
         * Queues the URL on the shared downloader and makes sure its loop is running.
         */
        public void queue(String url) {
            ensureDownloads();
            downloads.addURL(url, "");
            downloads.startLoopAsync();
        }

        public Observable<NativeDownloadUpdate> getUpdates() {
            return subject;
        }

        public void cancel() {
            ensureDownloads();
            synchronized(this) {
                downloads.cancelAll();
            }
        }

        /**
         * Removes the foreground notification and stops the service. A bound service is destroyed
         * only after its clients also unbind.
         */
        public void finished() {
            Log.i("downloadService", "StopForeground");
            stopForeground(true);
            stopSelf();
        }

        public void updateProgress(String progress) {
            updateAndStartForeground(progress);
        }
    }

    /**
     * Creates the downloader and its update subscription at most once per service instance,
     * guarded by the service's monitor, so queue and cancel calls share one downloader.
     */
    private void ensureDownloads() {
        synchronized (this) {
            if (downloads == null) {
                downloads = new BasicNativeTileDownloader(new AndroidLogger("TileDownloadThread"));
                subscription = downloads.getUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<NativeDownloadUpdate>() {
                            @Override
                            public void accept(NativeDownloadUpdate status) {
                                Log.i("downloadService", "Service got update: " + status.type + " " + status.bytesRemaining + " " + status.url);
                                subject.onNext(status);
                            }
                        });
            }
        }
    }
}
