/*
 * Presenter for the screen that shows map tiles in a web grid. "start" loads the grid with a query
 * string made from the payload's id and an optional state message, and holds a waiting indicator
 * until "web:finished" arrives. Downloads are gated by the network. On cellular, with the
 * allowed-networks setting at "wifi", the user is asked first; accepting switches the setting to
 * "any" and starts the download. Cancelling goes to the TileDownloader fetched once in the
 * constructor, and every other action falls through to the base presenter.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.TileDownloader;

public class TileViewerPresenter extends BasePresenter<TileViewerPresenter.View> {

    public static class Actions extends BasePresenter.Actions {
        public static final String START_DOWNLOAD = "tile_downloads:start";
        public static final String ENABLE_CELLULAR = "tile_downloads:enable_cell";
        public static final String CANCEL_DOWNLOAD = "tile_downloads:cancel";
        public static final String MORE_INFO = "tiles:more_info";
        public static final String START_DELETE = "tile_delete:start";
    }

    public static final String WAITING_TAG = "waiting:tiles";
    private final TileDownloader downloader;

    public interface View extends BaseView {
        void loadGridForAccount(String s, String s2);
        void showAppbarForWeb(String title);
        void startDownload();
        void startDelete();
        void showInfoDialog();
    }

    private TileViewerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
        downloader = app.getComponents().get(TileDownloader.class);
    }

    public void dispatchAction(String action, String payloadjson, int payloadId) {
        log.i("dispatching " + action);
        switch (action) {
            case "start":
                IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject(payloadjson);
                showWaiting(WAITING_TAG, "Loading ...", "finish", true, false);
                String state = app.getAndClearAppMessage("TileViewerPresenter:state");
                // The query always carries the encoded id. "&state=..." is added only when an app
                // message was stored under "TileViewerPresenter:state".
                view.loadGridForAccount(data.getString("hash"), "id=" + RequestUtil.encodeURIComponent(data.getString("id")) + (state == null ? "" : "&state=" + RequestUtil.encodeURIComponent(state)));
                break;
            case "web:finished":
                // Ends the waiting indicator that "start" showed.
                dismissWaiting(WAITING_TAG);
                break;
            case "nav:web_stack":
                String title = RuntimeProperties.getJSONProvider().getJSONObject(payloadjson).getString("title");
                view.showAppbarForWeb(title);
                break;
            case Actions.START_DOWNLOAD:
                NetworkInformation network = app.getComponents().get(NetworkInformation.class);
                // The prompt applies only on cellular when the setting is exactly "wifi".
                // Otherwise the download starts at once.
                if (network.isCellular()) {
                    MobileSettingsProvider settings = app.getComponents().get(MobileSettingsProvider.class);
                    if (settings.getOffline().getAllowedNetworks().equals("wifi")) {
                        view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want to enable cellular downloads in order to continue?", Actions.ENABLE_CELLULAR, "{}");
                        // Leaves the switch without starting, so the download waits on the
                        // confirm's ENABLE_CELLULAR action.
                        break;
                    }
                }
                view.startDownload();
                break;
            case Actions.START_DELETE:
                view.startDelete();
                break;
            case Actions.ENABLE_CELLULAR:
                MobileSettingsProvider settings = app.getComponents().get(MobileSettingsProvider.class);
                // Accepting widens the stored setting to "any" for later downloads, not just this
                // one.
                settings.getOffline().setAllowedNetworks("any");
                view.startDownload();
                break;
            case Actions.CANCEL_DOWNLOAD:
                downloader.cancel();
                break;
            case Actions.MORE_INFO:
                view.showInfoDialog();
                break;
            default:
                super.dispatchAction(action, payloadjson, payloadId);
        }
    }

    public static TileViewerPresenter create(MobileApp app, TileViewerPresenter.View view, Scheduler mainThread, ILogFactory logFactory) {
        TileViewerPresenter presenter = new TileViewerPresenter(app, view, mainThread, logFactory.getLogger("TileViewerP"));
        return presenter;
    }
}
