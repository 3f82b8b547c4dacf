/*
 * Presenter for a list of geo images: it turns view actions into service calls, background work
 * and view updates. On "resume" it subscribes to download progress and loads the list. The list is
 * built off the main thread and handed to view.refreshList. Download and delete each take two
 * steps. The first action sums the sizes of the selected items and asks for confirmation; the
 * confirm action then receives the array of backend ids built in that first step.
 * downloadSubscription and downloadsInProgress are shared state, set by subscribe/unsubscribe and
 * by progress updates, and "suspend" or "finish" dispose the subscription.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadUpdate;

public class GeoImagePickerPresenter extends BasePresenter<GeoImagePickerPresenter.View> {

    /**
     * Action strings the view dispatches; the confirm and retry actions are sent back to this
     * presenter with payloads built here.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String DOWNLOAD = "geo-image/list/download";
        public static final String DOWNLOAD_CONFIRM = "geo-image/list/download-confirm";
        public static final String ENABLE_CELLULAR = "geo-image/list/enable-cellular";
        public static final String DELETE = "geo-image/list/delete";
        public static final String DELETE_CONFIRM = "geo-image/list/delete-confirm";
        public static final String LIST_REFRESH = "geo-image/list/refresh";
        public static final String GEO_IMAGE_OPEN = "geo-image/open";
        public static final String GEO_IMAGE_DETAILS = "geo-image/details";
        public static final String SYNC = "geo-image/list/sync";
    }

    /**
     * Looked up once from the app components and used for listing, deleting, queueing downloads
     * and progress updates.
     */
    private final GeoImageService geoImageService;
    /**
     * Non-null only while subscribed, which lets subscribeToDownloadUpdates skip a second
     * subscription and unsubscribeDownloadUpdates skip when idle.
     */
    private Disposable downloadSubscription = null;
    /**
     * Last reported count of geo image files still downloading; the list reloads only when an
     * update changes this count.
     */
    private int downloadsInProgress = 0;

    private GeoImagePickerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
        this.geoImageService = app.getComponents().get(GeoImageService.class);
    }

    @Override
    public void dispatchAction(String action, final String payloadJson, int triggerId) {
        System.out.println("GeoImagePickerPresenter.dispatchAction: " + action + " -- " + payloadJson);

        switch(action) {
            // The title is optional: a null payload, or one the JSON provider returns as null,
            // leaves the title unchanged.
            case "start":
                if (payloadJson != null) {
                    final IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                    if (payload != null) {
                        view.setTitle(payload.getString("title"));
                    }
                }
                break;
            case Actions.GEO_IMAGE_OPEN:
                if (payloadJson != null) {
                    final IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                    if (payload != null) {
                        // The payload is parsed and then re-serialized, so only JSON the provider
                        // can parse is passed back with the finish result.
                        view.finish(Actions.GEO_IMAGE_OPEN, payload.toString());
                    }
                }
                break;
            case Actions.GEO_IMAGE_DETAILS:
                view.launch("GeoImageDetails", "", payloadJson);
            break;
            case Actions.SYNC:
                syncNow();
                break;
            case Actions.DOWNLOAD: {
                // The payload is a JSON array of JSON strings, one per selected image. For
                // example, sizes of 1000 and 2000 give a prompt built from
                // humanReadableBytes(3000), and the confirm payload is the array of those two
                // backendImageId values.
                final Pair<Long, IJSONArray> downloadPayload = parseMultiSelectPayload(payloadJson);
                final String downloadSizeString = Formatting.humanReadableBytes(downloadPayload.getFirst());
                view.showConfirm("Download " +  downloadSizeString + " of GeoImage data?", Actions.DOWNLOAD_CONFIRM, downloadPayload.getSecond().toString());
                break;
            }
            case Actions.DOWNLOAD_CONFIRM: {
                final NetworkInformation network = app.getComponents().get(NetworkInformation.class);
                // Only a cellular connection combined with a "wifi" setting interrupts the flow.
                // The early return means nothing downloads until the user accepts ENABLE_CELLULAR,
                // which carries the same id array.
                if (network.isCellular()) {
                    final MobileSettingsProvider settings = app.getComponents().get(MobileSettingsProvider.class);
                    if (settings.getOffline().getAllowedNetworks().equals("wifi")) {
                        view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. " +
                                        "Do you want to enable cellular downloads in order to continue?",
                                Actions.ENABLE_CELLULAR, payloadJson);
                        return;
                    }
                }

                startDownload(payloadJson);
                break;
            }
            case Actions.ENABLE_CELLULAR: {
                final MobileSettingsProvider settings = app.getComponents().get(MobileSettingsProvider.class);
                // Changes the stored setting to "any" before downloading, so later downloads on
                // cellular go ahead without this prompt.
                settings.getOffline().setAllowedNetworks("any");
                startDownload(payloadJson);
                break;
            }
            case Actions.DELETE: {
                Pair<Long, IJSONArray> deletePayload = parseMultiSelectPayload(payloadJson);
                String deleteSizeString = Formatting.humanReadableBytes(deletePayload.getFirst());
                view.showConfirm("Delete " +  deleteSizeString + " of GeoImage data?", Actions.DELETE_CONFIRM, deletePayload.getSecond().toString());
                break;
            }
            case Actions.DELETE_CONFIRM: {
                // The payload here is the plain id array that DELETE put into the confirm, not the
                // image objects.
                final IJSONArray backendGeoImageIds = RuntimeProperties.getJSONProvider().getJSONArray(payloadJson);
                final List<String> ids = new ArrayList<>();
                for (int i = 0; i < backendGeoImageIds.size(); i++) {
                    ids.add(backendGeoImageIds.getString(i));
                }

                geoImageService.deleteLocalData(ids);
                // Runs after deleteLocalData returns on this thread, so the reloaded list reflects
                // the deletion.
                loadAndDisplayGeoImagePicker();
                break;
            }
            case "resume":
                // Subscribing is idempotent, so repeated resumes still leave one subscription.
                subscribeToDownloadUpdates();
                // fall through to loadAndDisplayGeoImagePicker
            case Actions.LIST_REFRESH:
                loadAndDisplayGeoImagePicker();
                break;
            case "suspend":
                // Suspend only drops the subscription; downloadsInProgress keeps its last value
                // until the next update.
                unsubscribeDownloadUpdates();
                break;
            case "finish":
                unsubscribeDownloadUpdates();
                view.finish();
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
                break;
        }
    }

    /**
     * getList runs on a background thread. If it throws, an empty list is shown. Each list entry
     * needs a "properties" object. The icon reflects isLocal (false when absent) and the title
     * falls back to "N/A". The row and its single extra action both dispatch "geo-image/details"
     * with the whole image JSON.
     */
    private void loadAndDisplayGeoImagePicker() {
        onBackgroundThread(new Callable<List<AppMenuItem>>() {
            @Override
            public List<AppMenuItem> call() {
                Pair<Integer, IJSONObject> images = null;

                try {
                    images = geoImageService.getList(null);
                } catch (Exception e){
                    e.printStackTrace();
                    return new ArrayList<>();
                }

                final IJSONArray imagesJson = images.getSecond().getJSONArray("list");
                final List<AppMenuItem> data = new ArrayList<>();

                for (int i = 0; i < imagesJson.size(); i++) {
                    IJSONObject imageJson = imagesJson.getJSONObject(i);
                    IJSONObject props = imageJson.getJSONObject("properties");
                    List<AppMenuItem> moreActions = new ArrayList<>();
                    moreActions.add(AppMenuItem.createMenuItem("geo-image/details", "ic_list_info", "Map Sheet Detail", imageJson));
                    String iconName = "ic_list_syncstate_remote";
                    if (props.getBoolean("isLocal", false)) {
                        iconName = "ic_list_syncstate_synced";
                    }
                    data.add(AppMenuItem.createMenuItem("geo-image/details", iconName, props.getString("title", "N/A"), imageJson, moreActions));
                }
                return data;
            }
        }, new Consumer<List<AppMenuItem>>() {
            public void accept(List<AppMenuItem> data) {
                // The result arrives later on the main thread, so a null view is skipped rather
                // than updated.
                if (view != null) view.refreshList(data);
            }
        });
    }

    private void syncNow() {
        // The progress indicator is turned on before the background work and turned off in the
        // result handler on both outcomes.
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // try the sync up to three times
                boolean success = false;
                for(int i = 0; i < 3; i++) {
                    // Each attempt opens a fresh DAO and closes it in finally, even when the sync
                    // throws.
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    try {
                        // Sets the acting account before the sync call so the request runs as the
                        // offline account.
                        RequestProperties.setActingAccount(dao.getOfflineAccount());
                        IAPIClientProvider clientProvider = app.getComponents().get(IAPIClientProvider.class);
                        // Only the first element of the returned pair decides success; the second
                        // argument passes zero.
                        success = clientProvider.syncAccount(dao.getOfflineAccount(), (long) 0).getFirst();
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    } finally {
                        dao.close();
                    }
                    if (success) break;
                }
                return success;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (view == null) return;
                view.indicateSyncProgress(false);
                if (!success) {
                    // Failure offers a retry that dispatches SYNC again with an empty payload;
                    // success reloads the list.
                    view.showConfirm("Unable to sync GeoImages. Retry sync?", Actions.SYNC, "");
                } else {
                    loadAndDisplayGeoImagePicker();
                }
            }
        });
    }

    /**
     * Each array element is itself a JSON string, parsed again to reach its "properties". Sizes
     * come from "downloadableSize" and ids from "backendImageId". An empty array gives size 0 and
     * an empty id array.
     */
    private Pair<Long, IJSONArray> parseMultiSelectPayload(final String payloadJson) {
        long size = 0;
        final IJSONArray imageData = RuntimeProperties.getJSONProvider().getJSONArray(payloadJson);
        final IJSONArray backendGeoImageIds = RuntimeProperties.getJSONProvider().getJSONArray();
        for (int i = 0; i < imageData.size(); i++) {
            IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject(imageData.getString(i)).getJSONObject("properties");
            size += properties.getLong("downloadableSize");
            String backendGeoImageId = properties.getString("backendImageId");
            backendGeoImageIds.add(backendGeoImageId);
        }
        return new Pair(size, backendGeoImageIds);
    }

    /**
     * The id array is re-parsed from the confirm payload and queued with a null first argument.
     * Afterwards the list reloads so the rows can show their new state.
     */
    private void startDownload(final String backendGeoImageIdsJson) {
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                geoImageService.queueDownloads(null, RuntimeProperties.getJSONProvider().getJSONArray(backendGeoImageIdsJson));
                return true;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                if (!success) metrics.log("No mbtiles data found for Map Sheet(s)");
                if (view != null) {
                    if (!success) view.showAlert("No offline tile data found.");
                    loadAndDisplayGeoImagePicker();
                }
            }
        });
    }

    /**
     * Updates are observed on mainThread, so downloadsInProgress is only changed on the main
     * thread alongside the other presenter state.
     */
    private void subscribeToDownloadUpdates() {
        if (downloadSubscription != null) return;
        downloadSubscription = geoImageService.getDownloadUpdates()
                .observeOn(mainThread)
                .subscribe(new Consumer<DownloadUpdate>() {
                               @Override
                               public void accept(DownloadUpdate downloadUpdate) throws Exception {
                                   final int old = downloadsInProgress;
                                   // Example: the count was 3 and the update reports 2, so the
                                   // list reloads; a later update that still reports 2 does
                                   // nothing.
                                   downloadsInProgress = downloadUpdate.getFilesRemaining(Download.TYPE_GEOIMAGE);
                                   if (view != null && old != downloadsInProgress) loadAndDisplayGeoImagePicker();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                metrics.logException(throwable);
                                // On a stream error the count resets to zero, the error is logged
                                // and shown, and the list reloads.
                                downloadsInProgress = 0;
                                if (view != null) {
                                    view.showAlert("Error encountered downloading Map Sheet data");
                                    loadAndDisplayGeoImagePicker();
                                }
                            }
                        });
    }

    private void unsubscribeDownloadUpdates() {
        if (downloadSubscription == null) return;
        // Disposing and then clearing the field lets a later resume subscribe again.
        downloadSubscription.dispose();
        downloadSubscription = null;
    }

    public interface View extends BaseView {
        void setTitle(CharSequence title);
        void refreshList(List<AppMenuItem> data);
        void indicateSyncProgress(boolean isSyncInProgress);
    }

    /**
     * The constructor is private, so presenters are built only through this factory, which
     * supplies the named logger.
     */
    public static GeoImagePickerPresenter create(MobileApp app, View view, Scheduler uiThread, ILogFactory logFactory) {
        GeoImagePickerPresenter presenter = new GeoImagePickerPresenter(app, view, uiThread, logFactory.getLogger("MapPickerP"));
        return presenter;
    }
}
