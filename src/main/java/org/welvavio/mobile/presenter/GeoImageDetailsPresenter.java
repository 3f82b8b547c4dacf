/*
 * Drives the screen for one geo-image's offline data. START stores the payload and reads the image
 * id and type from it. RESUME subscribes to the service's download updates and redraws, while
 * SUSPEND and FINISH drop that subscription. updateUI derives the text, progress indicator and
 * menu mask from the service's status string. Downloading may first offer to allow cellular
 * networks, and deleting asks for one confirmation, or two for orphaned images. START must come
 * before any action that reads openPayload.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.DownloadUpdate;

public class GeoImageDetailsPresenter extends BasePresenter<GeoImageDetailsPresenter.View> {
    /**
     * Bit flags that updateMenuActions receives OR-ed together into one mask.
     */
    public static int
        ACTIONS_DOWNLOAD = 0b0001,
        ACTIONS_DELETE = 0b0010,
        ACTIONS_SYNC = 0b0100,
        ACTIONS_OPEN = 0b1000;

    public interface View extends BaseView {
        void setGeoImageText(String title, String downloadableSize, String status);

        void updateMenuActions(int mask);

        void indicateSyncProgress(boolean inProgress);
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String DOWNLOAD = "geo-image/download";
        public static final String SYNC = "geo-image/sync";
        public static final String DELETE = "geo-image/delete";
        public static final String DELETE_ARE_YOU_SURE = "geo-image/delete/are-you-sure";
        public static final String DELETE_CONFIRM = "geo-image/delete/confirm";
        public static final String ENABLE_CELLULAR = "geo-image/enable-cellular";
        public static final String GEO_IMAGE_OPEN = "geo-image/open";
        public static final String RELOAD_DETAIL = "geo-image/reload-detail";
    }

    private final GeoImageService geoImageService;
    private String backendGeoImageId;
    private GeoImageService.FrontendGeoImageType type;
    /**
     * The whole START payload. updateUI reads the title and size from it, and GEO_IMAGE_OPEN hands
     * it back unchanged to the caller.
     */
    private IJSONObject openPayload;
    /**
     * Non-null only while subscribed to download updates.
     */
    private Disposable downloadingSubscription;

    private GeoImageDetailsPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
        geoImageService = app.getComponents().get(GeoImageService.class);
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int triggerId) {
        switch(action) {
            case Actions.RESUME:
                subscribeToDownloadUpdates();
                updateUI();
                break;
            case Actions.DOWNLOAD: {
                NetworkInformation network = app.getComponents().get(NetworkInformation.class);
                if (network.isCellular()) {
                    MobileSettingsProvider settingsProvider = app.getComponents().get(MobileSettingsProvider.class);
                    // Only the exact setting value "wifi" blocks a cellular download.
                    if (settingsProvider.getOffline().getAllowedNetworks().equals("wifi")) {
                        view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want " +
                                "to enable cellular downloads in order to continue?",
                                Actions.ENABLE_CELLULAR, "{}");
                        break;
                    }
                }
                startDownload();
                break;
            }
            case Actions.ENABLE_CELLULAR: {
                MobileSettingsProvider settingsProvider = app.getComponents().get(MobileSettingsProvider.class);
                // The stored setting becomes "any" before downloading, so it remains in force
                // after this download.
                settingsProvider.getOffline().setAllowedNetworks("any");
                startDownload();
                break;
            }
            case Actions.GEO_IMAGE_OPEN:
                view.finish(Actions.GEO_IMAGE_OPEN, openPayload.toString());
                break;
            case Actions.DELETE:
                // Orphaned images go through an extra "are you sure" step. Cancelling sends
                // RESUME, which redraws and does not subscribe again if already subscribed.
                view.showConfirm("Remove offline data for geoimage?",
                        type == GeoImageService.FrontendGeoImageType.ORPHANED?
                                Actions.DELETE_ARE_YOU_SURE: Actions.DELETE_CONFIRM,
                        Actions.RESUME, "");
                break;
            case Actions.DELETE_ARE_YOU_SURE:
                String message = "Are you sure? This data may not be recoverable after deletion!";
                view.showConfirm(message, Actions.DELETE_CONFIRM, Actions.RESUME, "");
                break;
            case Actions.DELETE_CONFIRM:
                // Deleting also redraws, through the RELOAD_DETAIL case below.
                geoImageService.deleteLocalData(this.backendGeoImageId);
                // falls through to refresh the details
            case Actions.RELOAD_DETAIL:
                updateUI();
                break;
            case Actions.START:
                parsePresenterPayload(payloadJson);
                break;
            case Actions.SUSPEND:
                unsubscribeDownloadUpdates();
                break;
            case Actions.FINISH:
                unsubscribeDownloadUpdates();
                view.finish("geo-image/list/refresh", "");
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
        }
    }

    /**
     * The payload must contain a "properties" object with "backendImageId" and "imageType".
     */
    private void parsePresenterPayload(String payloadJson) {
        openPayload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
        IJSONObject props = openPayload.getJSONObject("properties");
        backendGeoImageId = props.getString("backendImageId");
        type = props.getEnum(GeoImageService.FrontendGeoImageType.class, "imageType");
    }


    private void updateUI() {
        // The status strings are compared exactly, and any other value counts as neither offline
        // nor downloading.
        String fileState = geoImageService.getLocalDataStatus(backendGeoImageId);
        final boolean offline = "Saved to device".equals(fileState);
        final boolean downloading = "Saving to device".equals(fileState);

        IJSONObject props = openPayload.getJSONObject("properties");
        String downloadableSizeString = Formatting.humanReadableBytes(props.getLong("downloadableSize"));

        if (view != null) {
            view.setGeoImageText(props.getString("title"), downloadableSizeString, fileState);
            view.indicateSyncProgress(downloading);
            // OPEN is always set. Downloading gives OPEN|SYNC (0b1100), saved gives OPEN|DELETE
            // (0b1010), and otherwise OPEN|DOWNLOAD (0b1001).
            view.updateMenuActions(ACTIONS_OPEN | (downloading? ACTIONS_SYNC: offline? ACTIONS_DELETE: ACTIONS_DOWNLOAD));
        }
    }

    private void startDownload() {
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Queues a one-element list holding this image's id, with null passed as the first
                // argument. The UI part then redraws so the new status from the service is shown.
                IJSONArray list = RuntimeProperties.getJSONProvider().getJSONArray();
                list.add(backendGeoImageId);
                geoImageService.queueDownloads(null, list);
                return true;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                updateUI();
                if (!success) {
                    metrics.log("Error: no mbtiles data found for Map Sheet " + backendGeoImageId);
                    if (view != null) {
                        view.showAlert("No offline tile data found.");
                    }
                }
            }
        });
    }

    /**
     * The guard keeps repeated RESUME actions from stacking subscriptions. This subscription is
     * not added to the base disposables, so only unsubscribeDownloadUpdates disposes it. Only
     * FILE_FINISHED updates trigger a redraw.
     */
    private void subscribeToDownloadUpdates() {
        if (downloadingSubscription != null) {
            return; // already subscribed
        }
        downloadingSubscription = geoImageService
                .getDownloadUpdates()
                .observeOn(mainThread)
                .subscribe(new Consumer<DownloadUpdate>() {
                    @Override
                    public void accept(DownloadUpdate downloadUpdate) throws Exception {
                        if (downloadUpdate.getType() == DownloadUpdate.UPDATE_TYPE_FILE_FINISHED) {
                            updateUI();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A stream error is reported, the view is redrawn and an alert is shown,
                        // with the view checked for null first.
                        metrics.logException(throwable);
                        updateUI();
                        if (view != null) {
                            view.showAlert("Error encountered downloading Map Sheet data");
                        }
                    }
                });
    }

    /**
     * The null check makes repeated SUSPEND or FINISH harmless. Resetting the field to null lets
     * the next RESUME subscribe again.
     */
    private void unsubscribeDownloadUpdates() {
        if (downloadingSubscription == null) {
            return;
        }
        downloadingSubscription.dispose();
        downloadingSubscription = null;
    }

    public static GeoImageDetailsPresenter create(
            MobileApp app,
            View view,
            Scheduler mainThread,
            ILogFactory logFactory) {
        // The constructor is private, so this factory is the only way to create the presenter and
        // its tagged logger.
        GeoImageDetailsPresenter presenter = new GeoImageDetailsPresenter(app, view, mainThread, logFactory.getLogger("GeoImageDetailsP"));
        return presenter;
    }

}
