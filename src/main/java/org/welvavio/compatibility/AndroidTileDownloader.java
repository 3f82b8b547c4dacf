/*
 * Tile downloader that hands native downloads to AndroidTileDownloadService. On the first native
 * download it binds to the service and keeps URLs in a pending list until the connection arrives.
 * It then queues those URLs and subscribes the inherited updateHandler to the service's updates.
 * Its own outgoing updates go back to the service as notification progress text, and a
 * queue-finished update ends the service and unbinds.
 */
package org.welvavio.compatibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvavio.common.admin.APIClient;
import org.welvavio.offline.BaseTileDownloader;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadUpdate;

public class AndroidTileDownloader extends BaseTileDownloader {

    private ServiceConnection serviceConnection;
    private AndroidTileDownloadService.Client serviceClient;
    private boolean isBound = false;
    private final List<String> pendingServiceConnect = new ArrayList<>();
    private final Context context;
    final CompositeDisposable subscriptionContainer = new CompositeDisposable();

    public AndroidTileDownloader(Context context, LocalTileProvider tileStore, APIClient apiClient, SQLiteDAO dao, ILogger logger) {
        super(tileStore, apiClient, dao, logger);
        this.context = context;
        // Field initializers run before this line, so the handler is already set when it is
        // subscribed to the inherited subject.
        subject.subscribe(outgoingUpdateHandler);
    }

    private Consumer<DownloadUpdate> outgoingUpdateHandler = new Consumer<DownloadUpdate>() {
        @Override
        public void accept(DownloadUpdate update) {
            // On queue completion the service subscription is dropped, the service is told to
            // finish, and the binding is released. Any other update only refreshes the
            // notification text.
            if (update.getType() == DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED) {
                subscriptionContainer.clear();
                if (serviceClient != null) {
                    serviceClient.finished();
                }
                unbindService();
            } else if (serviceClient != null) {
                serviceClient.updateProgress(update.getProgressText(Download.TYPE_ANY));
            }
        }
    };

    @Override
    protected void addNativeDownload(String serviceURL, String fakeURL) {
        setupDownloads();
        synchronized(this) {
            // Until the service connects, the service URL replaces any pending entry equal to
            // fakeURL and waits to be flushed in onServiceConnected.
            if (serviceClient == null) {
                pendingServiceConnect.remove(fakeURL);
                pendingServiceConnect.add(serviceURL);
            } else {
                serviceClient.queue(serviceURL);
            }
        }
    }

    @Override
    public void cancel() {
        // Discards URLs still waiting for the connection, cancels and ends the service if it is
        // connected, then releases the binding.
        pendingServiceConnect.clear();
        if (serviceClient != null) {
            serviceClient.cancel();
            serviceClient.finished();
        }
        super.cancel();
        unbindService();
    }

    private void setupDownloads() {
        synchronized (this) {
            // An existing connection object means binding has already been requested, so later
            // downloads do not bind again.
            if (serviceConnection != null) {
                return;
            }

            Intent intent = new Intent(context, AndroidTileDownloadService.class);
            Map<String, Object> stubJSON = new HashMap<>();
            stubJSON.put("id", accountId);
            intent.putExtra("payload", new Gson().toJson(stubJSON));

            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    synchronized (AndroidTileDownloader.this) {
                        serviceClient = (AndroidTileDownloadService.Client)service;
                        subscriptionContainer.add(serviceClient.getUpdates().subscribe(updateHandler));
                        for(String url : pendingServiceConnect) {
                            serviceClient.queue(url);
                        }
                        pendingServiceConnect.clear();
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    unbindService();
                }
            };

            // BIND_AUTO_CREATE starts the service if needed. isBound records whether unbindService
            // must call context.unbindService.
            if(context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                isBound = true;
            }
        }
    }

    /**
     * Always clears serviceClient, so later downloads go back to the pending list until a new
     * connection arrives.
     */
    private void unbindService() {
        synchronized (this) {
            if (isBound) {
                context.unbindService(serviceConnection);
                serviceConnection = null;
                isBound = false;
            }
            serviceClient = null;
        }
    }

}
