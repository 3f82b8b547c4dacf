/*
 * Runs the main map screen. Actions from the embedded web map and from the native UI arrive as
 * strings in dispatchAction. It holds them back until the user is logged in, then sends them by
 * prefix to the toolbar, the location handler or a screen launch. Other actions become web-map
 * JavaScript, view calls or background database work. Background work goes through
 * onBackgroundThread and returns its result to a consumer. Every new OpenMapOptions passes through
 * openMapCallback, the only place that replaces the current map and reloads the page.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.Parsing;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.admin.MobileCollaborativeMapHandler;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.AccountObjectSyncResult;
import org.welvavio.common.events.AccountObjectsSyncEvent;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.location.TrackRecorder;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.model.MainNavInfo;
import org.welvavio.mobile.model.OpenMapOptions;

public class MainPresenter extends BasePresenter<MainPresenter.View> {
    /**
     * Tag for the "Loading ..." indicator that openMapCallback shows when the map URL changes; it
     * is dismissed on MAP_LOADED, or on a web:finished status of 400 or more.
     */
    private static final String WAITING_TAG = "waiting:map";
    /**
     * Tag for the location wait indicator, shown and hidden through the callback built in
     * buildLocationCallback.
     */
    private static final String LOCATION_WAITING_TAG = "waiting:getting_location";
    private static final String LOCATION_WAITING_MESSAGE = "Getting Location ...";
    /**
     * Tag dismissed when IMPORT_UPLOADED arrives.
     */
    private static final String WAITING_TAG_IMPORTING = "importing";
    /**
     * Filters the groups offered as owners of a new map or bookmark: only relations whose type is
     * above 12 pass, so a type of exactly 12 is left out.
     */
    private static final Predicate<UserAccountGroupRel> memberCanCreateMap = new Predicate<UserAccountGroupRel>() {
        @Override
        public boolean test(UserAccountGroupRel rel) {return (rel.getType() > 12);}
    };

    /**
     * The prefixes of these keys decide routing. Keys starting with "location", "recording/" or
     * "navigation/" go to the location handler before the main switch, and keys starting with
     * "launch:" open another screen. RECOVER_TRACK_DONE uses "recording-recover/", so it reaches
     * the main switch, while RECOVER_TRACK_CONTINUE goes to the location handler. Renaming a key
     * can change which handler receives it.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String SHOW_ALERT = "alert/show";
        public static final String CLOSE_ALERT = "alert/close";
        public static final String LOCATION_STOP_FOLLOW = "location/follow-location/stop";
        public static final String LOCATION_TOGGLE_FOLLOW = "location/follow-location";
        public static final String MAIN_LOGIN_IF_NEEDED = "main/login_if_needed";
        public static final String MAIN_CAPTURE_QR = "main/capture-qr";
        public static final String LOCATION_CREATE_MARKER_START = "location/create-marker";
        public static final String LOCATION_SHARING_START = "location-sharing/start";
        public static final String LOCATION_SHARING_STOP = "location-sharing/stop";
        public static final String MAP_SHARE_LOCATION = "map:share_location";
        public static final String MAIN_HANDLE_APP_LINK = "main/handle-app-link";
        public static final String MAIN_HANDLE_CONTENT_LINK = "main/handle-content-link";
        public static final String MAIN_HANDLE_GEO_LINK = "main/handle-geo-link";
        public static final String MAP_NOTIFY_PERMISSION = "map/notify_permission";
        public static final String MAP_DETAILS = "map:details";
        public static final String MAP_CLOSE_PROMPT = "map:close/prompt";
        public static final String MAP_CLOSE = "map:close";
        public static final String MAP_CREATE_USER_RESPONSE = "map:create/user_response";
        public static final String MAP_CREATE_VIEW_RESPONSE = "map:create/view_response";
        public static final String MAP_CREATE = "map:create";
        public static final String MAP_OPEN = "map/open";
        public static final String MAP_UNLOCK = "map:unlock";
        public static final String MAP_UNLOCK_USER_RESPONSE = "map:unlock/user_response";
        public static final String MAP_UNLOCK_REQUEST = "map:unlock/request";
        public static final String MAP_UNLOCK_ERROR = "map:unlock/error";
        public static final String MAP_SAVE_DRAFT_MAP = "map:draft/save";
        public static final String MAP_SAVE_VIEW_CONFIG = "map:view_config/save";
        public static final String MAP_SETTINGS_START = "launch:MapSettings";
        public static final String MAP_SETTINGS_APPLY = "browser_settings:apply";
        public static final String SETTINGS_START = "launch:Settings";
        public static final String ACCOUNT_DETAIL_START = "launch:AccountDetails";
        public static final String TILE_MANAGER_START = "launch:TileViewer";
        public static final String TILE_DOWNLOAD_RESPONSE = "tile_download:response";
        public static final String IMPORT_UPLOADING = "import:uploading";
        public static final String IMPORT_UPLOADED = "import:uploaded";
        public static final String EXPORT_SAVE = "export:save";
        public static final String MAP_LOADED = "map/loaded";
        public static final String MAPS_UPDATED = "maps:updated";
        public static final String MAPS_TRACKS_UPDATED_VISIBLE = "maps:tracks/updated_visible";
        public static final String MAPS_TRACK_CENTER = "maps:track/center";
        public static final String LIBRARY_MAPS = "library/maps";
        public static final String LIBRARY_TRACKS = "library/tracks";
        public static final String LIBRARY_GEO_IMAGES = "library/geoimages";
        public static final String BOOKMARK_CREATE = "bookmark:create";
        public static final String BOOKMARK_CREATE_USER_RESPONSE = "bookmark:create/user_response";
        public static final String GEO_IMAGE_OPEN = "geo-image/open";
        public static final String MAP_STATE_REQUEST = "map:state/request";
        public static final String SEARCH_REQUEST = "search:request";
        public static final String SEARCH_RESULT = "search:result";
        public static final String LINK_OPEN = "link:open";
        public static final String RECORDING_CHANGE = "recording/change";
        public static final String RECORDING_STOP = "recording/stop";
        public static final String LOCATION_CANCEL_SEARCH = "location/cancel-search";
        public static final String RECOVER_TRACK_CONTINUE = "recording/recover/continue";
        public static final String RECOVER_TRACK_SAVE = "recording/recover/save";
        public static final String RECOVER_TRACK_DISCARD = "recording/recover/discard";
        public static final String RECOVER_TRACK_DONE = "recording-recover/done";
        public static final String NAVIGATION_START = "navigation/start";
        public static final String NAVIGATION_ARRIVED = "navigation/arrived";
        public static final String NAVIGATION_STOP = "navigation/stop";
    }

    /**
     * Operations the screen implementation supplies. They are called from the consumer side of
     * each onBackgroundThread task and never from inside one of its Callables.
     */
    public interface View extends BaseView {
        void executeJavascript(String js);
        void showSearchDialog(boolean r);
        void showListPickerDialog(String title, List<AppMenuItem> options, String action);
        void showListPickerDialog(String title, List<AppMenuItem> options);
        void setUserAgent(String userAgent);
        void loadUrl(URI url);
        void openWebpage(String url);
        /**
         * Receives the owner list from showGroupsDialog: pairs of account id and label, plus
         * whether the account is a guest.
         */
        void showNewMapDialog(Pair<List<Pair<String, String>>, Boolean> showMyAccount);
        void showNewBookmarkDialog(String upstreamServer, Pair<List<Pair<String, String>>, Boolean> groups, String mapBookmarkHint);
        void saveExport(CollaborativeMapHandler.ExportFile export);
        void maybeDismissDialog();
        void joinTeam(final String gid, final String code);
        void login();
        void showAddItemActionItem();
        void updateMainNav(MainNavInfo info);
        void showMainNav();
        void hideMainNav(Runnable task);
        void showUnlockMapActionItem();
        /**
         * uiBounds holds left, top, width and height, truncated to whole numbers in
         * MAP_SHARE_LOCATION.
         */
        void shareLocation(String title, int[] uiBounds);
        int getMinDeviceResolution(); // for parsing geo: links
    }

    /**
     * Owns the location, recording and navigation actions. It reports back through the callback
     * from buildLocationCallback and is told about suspend, resume and map changes.
     */
    private final MainPresenterLocationHandler locationHandler;
    /**
     * Whether the main navigation drawer is open. handleToolbar toggles it, mainNavToggled sets it
     * and closeMainNav clears it.
     */
    private boolean mainNavShown = false;
    /**
     * Kept so that a SEARCH_RESULT of "null" can name the query that found nothing.
     */
    private String lastSearchQuery = null;
    /**
     * State of the current map. It is replaced only in openMapCallback, and its draft mode decides
     * how MAP_CLOSE, app links and the drawer menu behave.
     */
    private OpenMapOptions openMapOptions = OpenMapOptions.initial;
    /**
     * Permission level reported by the web map. A level of 12 or more shows the add-item action,
     * anything lower shows the unlock action, and openMapCallback resets it to 20 whenever the map
     * URL changes.
     */
    private int mapPermission = 0;
    /**
     * Time in milliseconds of the last view-config save or map load; MAP_SAVE_VIEW_CONFIG requests
     * within one second of it are dropped.
     */
    private long lastViewSaveTime = 0;
    /**
     * Login gate for dispatchAction. Until start's background check finds an offline account, only
     * lifecycle and login actions run, and every other action is stored as the deferred action.
     */
    private boolean isLoggedIn = false;
    /**
     * Assigned in create before wireEvents, because the settings-changed subscription reads it.
     */
    private MobileSettingsProvider settingsProvider;

    /**
     * Registers this presenter with the collaborative map handler component. A
     * NullPointerException from that lookup is logged and does not stop construction.
     */
    private MainPresenter(MobileApp app, View v, Scheduler scheduler, ILogger logger) {
        super(app, v, scheduler, logger);
        this.locationHandler = new MainPresenterLocationHandler(app.getComponents().get(LocationService.class), buildLocationCallback(), app.getComponents(), scheduler, logger);
        try {
            app.getComponents().get(MobileCollaborativeMapHandler.class).setMainPresenter(this);
        } catch (NullPointerException e) {
            logger.e("MobileCollaborativeMapHandler not set on MainPresenter initialization: " + e.getMessage());
        }

    }

    /**
     * Order matters: the settings provider is assigned before wireEvents subscribes, so it is in
     * place before any settings event is handled.
     */
    public static MainPresenter create(MobileApp app, View v, Scheduler scheduler, ILogFactory logFactory) {
        MainPresenter presenter = new MainPresenter(app, v, scheduler, logFactory.getLogger("MainP"));
        presenter.settingsProvider = app.getComponents().get(MobileSettingsProvider.class);
        presenter.wireEvents(app, scheduler);
        return presenter;
    }

    /**
     * Routes in stages. A first switch handles lifecycle actions, and while logged out it stores
     * any other action as the deferred one; a logged-out call then stops. Remaining actions go by
     * prefix to the toolbar, the location handler or a screen launch, and only then to the main
     * switch. When logged in, lifecycle names such as "resume" also pass through these later
     * stages.
     */
    @Override
    public void dispatchAction(String action, String payloadJson, int id) {
        // Set only in the main switch's default branch, so the base class receives exactly the
        // actions that no case here matches.
        boolean handled = false;
        metrics.log("MainPresenter.dispatchAction: " + action);
        // A null action returns here, after the metrics line has already logged it.
        if (action == null) return;
        switch(action) {
            case "suspend":
                locationHandler.suspend();
                break;
            case "resume":
                if (view != null) view.setUserAgent(RuntimeProperties.getUserAgent());
                locationHandler.resume();
                break;
            case "start":
                // start checks the account in the background, so on the first start isLoggedIn is
                // still false when this returns, and the checks below stop processing "start".
                start(payloadJson);
                break;
            case "finish":
                view.finish();
                break;
            case Actions.MAIN_LOGIN_IF_NEEDED:
                // Re-runs the login check only while logged out. Once logged in, this action
                // matches nothing later and is passed to the base class through the main switch
                // default.
                if(!isLoggedIn) start();
                break;
            default:
                // Keeps the action and its payload so that maybeHandleDeferredAction can replay
                // them after the first map has loaded.
                if(!isLoggedIn) {
                    log.i("Not handling " + action + " because not yet logged in");
                    IJSONObject deferredAction = RuntimeProperties.getJSONProvider().getJSONObject();
                    deferredAction.put("action", action);
                    deferredAction.put("payload", payloadJson);
                    app.setDeferredAction(deferredAction);
                }
                break;
        }

        // Every later step assumes a logged-in account; the logged-out case has already been
        // handled above.
        if(!isLoggedIn) return;

        if(action.startsWith("top:")) {
            handleToolbar(action);
            return;
        }

        // Any action starting with "location", "position/", "recording/", "heading/" or
        // "navigation/" goes wholly to the location handler. For example, "recording/stop" never
        // reaches the main switch, while "recording-recover/done" does.
        if ("location:permission_granted".equals(action) || action.startsWith("location")
                || action.startsWith("position/") || action.startsWith("recording/")
                || action.startsWith("heading/") || action.startsWith("navigation/")
        ) {
            locationHandler.handleAction(action, payloadJson);
            return;
        }

        // Closes the drawer first and launches from its callback. substring(7) removes "launch:",
        // so "launch:Settings" opens screen "Settings" with the payload passed through unchanged.
        if (action.startsWith("launch:")) {
            closeMainNav(new Runnable() {
                public void run() {
                    view.launch(action.substring(7), "", payloadJson);
                }
            });
            return;
        }

        switch(action) {
            case Actions.SHOW_ALERT: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                // A close action is attached only when the payload carries an id, so only alerts
                // with an id report back through CLOSE_ALERT.
                view.showAlert(payload.getString("text"), (payload.getString("id") == null ? null : Actions.CLOSE_ALERT), payloadJson);
                break;
            }
            case Actions.CLOSE_ALERT: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                // The id is escaped for JavaScript before it goes between single quotes in the
                // finishAlert call.
                view.executeJavascript("appInterface.finishAlert('" + StringEscapeUtils.escapeJavaScript(payload.getString("id")) + "');");
                break;
            }
            // App links and scanned QR results take the same path: the map view is reset, open
            // dialogs are dismissed and the drawer is closed before handleAppLink runs.
            case Actions.MAIN_HANDLE_APP_LINK:
            case "qr/result":
                resetMapView(new Runnable() {
                    public void run() {
                        handleAppLink(action, payloadJson);
                    }
                });
                break;
            case Actions.MAIN_HANDLE_CONTENT_LINK: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                String path = payload.getString("path");
                String contents = payload.getString("contents");
                // Read before resetMapView so the runnable uses only these values; if the read
                // failed, the runnable shows the path instead of importing.
                boolean error = payload.getBoolean("error", false);
                resetMapView(new Runnable() {
                    public void run() {
                        if (error) {
                            view.showAlert("Unable to read file: " + path);
                            return;
                        }
                        // The contents are Base64-encoded, so quotes or line breaks in the file
                        // cannot end the JavaScript string literal around them.
                        view.executeJavascript("org.welvavio.widget.Importer.importContents(\"" + Base64.encode(contents.getBytes()) + "\");");
                    }
                });
                break;
            }
            case Actions.MAIN_HANDLE_GEO_LINK: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                final String geoPath = payload.getString("path");
                resetMapView(new Runnable() {
                    public void run() {
                        doOpenGeoLink(geoPath);
                    }
                });
                break;
            }
            case "web:finished": {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                // A missing status counts as 200. A status of 400 or more, such as a 404 page,
                // dismisses the loading indicator and closes the map.
                int status = payload.getInteger("status", 200);
                if (status >= 400) {
                    metrics.log("Web finished with error " + status);
                    dismissWaiting(WAITING_TAG);
                    dispatchAction(Actions.MAP_CLOSE, null, 0);
                }
                break;
            }
            case Actions.MAP_OPEN: {
                // The payload is a quoted JSON string; MAPS_UPDATED, for example, builds it by
                // wrapping the new id in double quotes, and unpackJsonString unwraps it.
                final String mapId = unpackJsonString(payloadJson);
                doOpenMapWithOptionsAsync(mapId);
                break;
            }
            // After a load, a track that can be recovered takes priority over the deferred action.
            // The deferred action runs here only when no recovery time is stored; otherwise it
            // runs later through RECOVER_TRACK_DONE.
            case Actions.MAP_LOADED:
                dismissWaiting(WAITING_TAG);
                onBackgroundThread(new Callable<Long>() {
                    public Long call() {
                        Long time = TrackRecorder.getRecoveryLastTime(app.getDAO());
                        // A missing recovery time becomes 0, which the consumer treats as nothing
                        // to recover.
                        return time == null ? 0L : time;
                    }
                }, new Consumer<Long>() {
                    public void accept(Long time) {
                        if (time > 0) {
                            List<AppMenuItem> menu = new ArrayList<AppMenuItem>();
                            // A recovery time within the last ten minutes (600,000 ms) resumes the
                            // track without asking. A time 5 minutes old resumes; one 15 minutes
                            // old shows the Continue, Finish and Discard choices.
                            if (System.currentTimeMillis() - 10 * 60 * 1000 < time) {
                                locationHandler.handleAction(Actions.RECOVER_TRACK_CONTINUE, "");
                            } else {
                                menu.add(AppMenuItem.createMenuItem(Actions.RECOVER_TRACK_CONTINUE, "Continue Track", ""));
                                menu.add(AppMenuItem.createMenuItem(Actions.RECOVER_TRACK_SAVE, "Finish Track", ""));
                                menu.add(AppMenuItem.createMenuItem(Actions.RECOVER_TRACK_DISCARD, "Discard Track", ""));
                                view.showListPickerDialog("Recover Track", menu, "resume");
                            }
                        } else {
                            maybeHandleDeferredAction();
                        }
                    }
               });
               break;
            // Sent by the location callback's recoverTrackDone, so the deferred action waits until
            // track recovery is settled.
            case Actions.RECOVER_TRACK_DONE:
                maybeHandleDeferredAction();
                break;
            // Shows the prompt only. Confirming dispatches MAP_CLOSE with an empty payload, so no
            // follow-up action runs after the close.
            case Actions.MAP_CLOSE_PROMPT:
                closeMainNav(new Runnable() {
                    public void run() {
                        view.showConfirm("Close map draft? Unsaved objects will be lost.", Actions.MAP_CLOSE, "");
                    }
                });
                break;
            case Actions.MAP_CLOSE:
                // A clean map has nothing to close, so only saved or draft maps are processed; the
                // drawer is closed in every case.
                if (openMapOptions.getDraftMode() != OpenMapOptions.DraftMode.CLEAN) {
                    onBackgroundThread(new Callable<OpenMapOptions>() {
                            public OpenMapOptions call() {
                                return openMapOptions.processClose(app.getDAO());
                            }
                    }, new Consumer<OpenMapOptions>() {
                        public void accept(OpenMapOptions options) {
                            try {
                                openMapCallback.accept(options);
                                // A payload here is a continuation built by handleAppLink, holding
                                // "action" and "payloadJson". It is replayed only after the
                                // closed-map options are applied, so a map.html link opens after
                                // the draft is gone.
                                if (payloadJson == null || payloadJson.length() == 0) return;
                                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                                dispatchAction(payload.getString("action"), payload.getString("payloadJson"), 0);
                            } catch (Exception e) {
                                // An exception from applying the options or from the replayed
                                // action is logged and not rethrown.
                                metrics.logException(e);
                            }
                        }
                    });
                }
                closeMainNav(null);
                break;
            // MAP_CREATE and BOOKMARK_CREATE both offer only the groups that pass
            // memberCanCreateMap.
            case Actions.MAP_CREATE:
                closeMainNav(new Runnable() {
                    public void run() {
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            public void accept(Pair<List<Pair<String, String>>, Boolean> groups) {
                                view.showNewMapDialog(groups);
                            }
                        });
                    }
                });
                break;
            case Actions.MAP_SHARE_LOCATION: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                IJSONObject bounds = payload.getJSONObject("uiBounds");
                // The fractional screen bounds are truncated to ints in left, top, width, height
                // order; a left of 12.7 becomes 12.
                int[] intBounds = new int[] {
                    bounds.getFloat("left").intValue(),
                    bounds.getFloat("top").intValue(),
                    bounds.getFloat("width").intValue(),
                    bounds.getFloat("height").intValue()
                };
                view.shareLocation(payload.getString("text"), intBounds);
                break;
            }
            case Actions.MAP_DETAILS: {
                IJSONObject newPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                // The details screen gets the id of the map that openMapCallback applied last.
                newPayload.put("map", openMapOptions.getId());
                newPayload.put("canOpen", false);
                view.launch("MapDetails", "start", newPayload.toString());
                break;
            }
            // Creating a map takes two steps. The user's form data is sent to the web map in a
            // state request that names MAP_CREATE_VIEW_RESPONSE as the reply action. That reply
            // carries the data, config and state that createMap reads.
            case Actions.MAP_CREATE_USER_RESPONSE: {
                IJSONObject newPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                newPayload.put("resultAction", Actions.MAP_CREATE_VIEW_RESPONSE);
                newPayload.put("data", RuntimeProperties.getJSONProvider().getJSONObject(payloadJson));
                view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"" + Actions.MAP_STATE_REQUEST + "\", " + newPayload.toString() + ");");
                break;
            }
            case Actions.MAP_CREATE_VIEW_RESPONSE: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                createMap(payload);
                break;
            }
            case Actions.MAP_NOTIFY_PERMISSION:
                // The drawer is rebuilt through showMainNav when it is open, so it is refreshed
                // after the permission changes.
                mapPermission = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getInteger("permission");
                if (mapPermission >= 12) {
                    view.showAddItemActionItem();
                } else {
                    view.showUnlockMapActionItem();
                }
                if(mainNavShown) showMainNav();
                break;
            case Actions.MAP_SAVE_DRAFT_MAP:
                // Draft edits are saved in the background, and the returned options go to
                // openMapCallback, which skips the reload when the same instance comes back.
                onBackgroundThread(new Callable<OpenMapOptions>() {
                    public OpenMapOptions call() {
                        return openMapOptions.saveDraftState(payloadJson, app.getDAO());
                    }
                }, openMapCallback);
                break;
            case Actions.MAP_SAVE_VIEW_CONFIG: {
                long time = System.currentTimeMillis();
                // A save runs only if more than 1000 ms have passed since lastViewSaveTime. With a
                // last save at 10,000 ms, a request at 10,800 is dropped and one at 11,001 is
                // saved; dropped requests are not queued.
                if (time - 1000 > lastViewSaveTime) {
                    lastViewSaveTime = time;
                    onBackgroundThread(new Callable<OpenMapOptions>() {
                        public OpenMapOptions call() {
                            return openMapOptions.saveViewConfig(payloadJson, app.getDAO());
                        }
                    }, openMapCallback);
                }
                break;
            }
            // The unlock flow runs in order: a password prompt, then MAP_UNLOCK_USER_RESPONSE
            // forwards the entry to the web map as MAP_UNLOCK_REQUEST, and a failure comes back as
            // MAP_UNLOCK_ERROR.
            case Actions.MAP_UNLOCK:
                closeMainNav(new Runnable() {
                    public void run() {
                        view.showPasswordPrompt("Enter map password:", "Unlock", Actions.MAP_UNLOCK_USER_RESPONSE);
                    }
                });
                break;
            case Actions.MAP_UNLOCK_USER_RESPONSE: {
                IJSONObject payload2 = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"" + Actions.MAP_UNLOCK_REQUEST + "\", " + payload2.toString() + ");");
                break;
            }
            case Actions.MAP_UNLOCK_ERROR:  {
                IJSONObject payload2 = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.showAlert(payload2.getString("error"));
                break;
            }
            case Actions.GEO_IMAGE_OPEN: {
                IJSONObject payload2 = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                String jsCmd = "org.welvavio.MapGeoImageController.showBackendGeoImageOnMap(" + payload2.toString() + ");";
                // Without a bbox the image is still shown, but the map is not moved and an alert
                // explains why.
                if (!payload2.has("bbox", true)) {
                    view.executeJavascript(jsCmd);
                    view.showAlert("Unable to determine image location");
                    return;
                }
                IJSONArray bbox = payload2.getJSONArray("bbox");
                Way way = new Way();
                // Each bbox pair is appended second element first (1 then 0, and 3 then 2), giving
                // a two-point way whose GeoJSON sets the map bounds.
                way.append(bbox.getDouble(1), bbox.getDouble(0), 0.0, 0L, 0L);
                way.append(bbox.getDouble(3), bbox.getDouble(2), 0.0, 0L, 0L);
                jsCmd += "org.welvavio.MobileMapUI.dispatch(\"maps:set_bounds\"," + way.toGeoJSON() + ");";
                view.executeJavascript(jsCmd);
                break;
            }
            // Matched here so that this action does not reach the base class.
            case Actions.IMPORT_UPLOADING:
                break;
            case Actions.IMPORT_UPLOADED:
                dismissWaiting(WAITING_TAG_IMPORTING);
                break;
            case Actions.EXPORT_SAVE: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                GPXProvider gpxProvider = app.getComponents().get(GPXProvider.class);
                CollaborativeMapHandler.ExportFile export = CollaborativeMapHandler.handleExportRequest(payload.getString("format"), "Map Items", payload.getJSONObject("data"), gpxProvider);
                // Null data means the conversion failed; the alert names the requested format and
                // nothing is saved.
                if (export.data == null) {
                    view.showAlert("Failure in conversion to " + payload.getString("format"));
                    return;
                }
                view.saveExport(export);
                break;
            }
            // The payload maps old map ids to new ones. If it holds the open map's id, an empty
            // new id closes the map and any other value reopens it under the new id.
            case Actions.MAPS_UPDATED: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                if (payload.has(openMapOptions.getId(), true)) {
                    String newId = payload.getString(openMapOptions.getId());
                    if ("".equals(newId)) {
                        dispatchAction(Actions.MAP_CLOSE, null, 0);
                    } else {
                        dispatchAction(Actions.MAP_OPEN, "\"" + newId + "\"", 0);
                    }
                }
                break;
            }
            case Actions.MAPS_TRACKS_UPDATED_VISIBLE:
                dispatchTracksUpdatedVisible();
                break;
            // Refreshes the visible track list, then doSyncTrack syncs the chosen track and fits
            // the map to it.
            case Actions.MAPS_TRACK_CENTER: {
                dispatchTracksUpdatedVisible();
                doSyncTrack(unpackJsonString(payloadJson));
                closeMainNav(null);
                break;
            }
            case "main:tileManager":
                view.executeJavascript("org.welvavio.widget.Account.openMapDownloader()");
                closeMainNav(null);
                break;
            // startTileManager turns this response into a TILE_MANAGER_START action. That action
            // begins with "launch:", so it opens the tile screen through the launch branch.
            case Actions.TILE_DOWNLOAD_RESPONSE:
                startTileManager(RuntimeProperties.getJSONProvider().getJSONObject(payloadJson));
                break;
            case Actions.MAIN_CAPTURE_QR:
                closeMainNav(new Runnable() {
                    public void run() {
                        view.launch("QRScanner", "start", "");
                    }
                });
                break;
            // Each measure action sends one JavaScript call to the web map; the first four capture
            // the next map click and pass its position to a tool.
            case "measure:position":
                view.executeJavascript("imap.captureNextClick(function(gll, obj) { org.welvavio.MapToolsDesktopService.showPointInfo(gll) });");
                break;
            case "measure:forecast":
                view.executeJavascript("imap.captureNextClick(function(gll, obj) { org.welvavio.MapToolsDesktopService.showForecast(gll) })");
                break;
            case "measure:view_here":
                view.executeJavascript("imap.captureNextClick(function(gll, obj) { org.welvavio.MapToolsDesktopService.showView(gll) });");
                break;
            case "measure:parcel_info":
                view.executeJavascript("imap.captureNextClick(function(gll, obj) { org.welvavio.MapToolsDesktopService.showParcelInfo(gll) });");
                break;
            case "measure:distance":
                view.executeJavascript("org.welvavio.MapState.views.Tools.measure(false);");
                break;
            case "measure:bearing":
                view.executeJavascript("org.welvavio.MapState.views.Tools.bearing();");
                break;
            case "measure:profile":
                view.executeJavascript("org.welvavio.MapState.views.Tools.profile();");
                break;
            case "measure:area":
                view.executeJavascript("org.welvavio.MapState.views.Tools.measure(true);");
                break;
            case "measure:parcel_count":
                view.executeJavascript("org.welvavio.MapState.views.Tools.measureIntersectingParcels(true)");
                break;
            case "measure:structure_count":
                view.executeJavascript("org.welvavio.MapState.views.Tools.measureIntersectingStructures(true)");
                break;
            case Actions.SEARCH_REQUEST: {
                IJSONObject searchPayload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                // Stored before forwarding so that the later SEARCH_RESULT can quote it.
                lastSearchQuery = searchPayload.getString("query");
                view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"search:request\", " + searchPayload.toString() +  ");");
                break;
            }
            case Actions.SEARCH_RESULT:
                // A payload of exactly "null" means no match was found; any other payload is used
                // as the center, with a default zoom of 14.
                if ("null".equals(payloadJson)) {
                    view.showAlert("Could not find " + lastSearchQuery);
                } else {
                    view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"map:center\", {\"center\": " + payloadJson + ", \"defaultZoom\": 14 });");
                }
                break;
            case Actions.LIBRARY_MAPS:
                view.launch("MapPicker", "", payloadJson);
                closeMainNav(null);
                break;
            // The owner list is replaced by the single account id from the payload, with an empty
            // label, while the guest flag still comes from showGroupsDialog.
            case Actions.BOOKMARK_CREATE:
                closeMainNav(new Runnable() {
                    public void run() {
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            public void accept(Pair<List<Pair<String, String>>, Boolean> groups) {
                                List<Pair<String, String>> account = new ArrayList<Pair<String, String>>();
                                account.add(new Pair<String, String>(RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("id"), ""));
                                Pair<List<Pair<String, String>>, Boolean> pair = new Pair<List<Pair<String, String>>, Boolean>(account, groups.getSecond());
                                view.showNewBookmarkDialog(RuntimeProperties.getUpstreamServer(), pair, null);
                            }
                        });
                    }
                });
                break;
            case Actions.BOOKMARK_CREATE_USER_RESPONSE: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                createBookmark(payload);
                break;
            }
            case Actions.LIBRARY_TRACKS:
                view.launch("TrackPicker", "", payloadJson);
                closeMainNav(null);
                break;
            case Actions.LIBRARY_GEO_IMAGES:
                view.launch("GeoImagePicker", "", payloadJson);
                closeMainNav(null);
                break;
            // Used by the drawer's locked Download Layers item; the base class shows the alert
            // once the drawer has closed.
            case "alert": {
                closeMainNav(new Runnable() {
                    public void run() {
                        MainPresenter.super.dispatchAction(action, payloadJson, id);
                    }
                });
                break;
            }
            case Actions.LINK_OPEN: {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.openWebpage(payload.getString("url"));
                break;
            }
            default:
                handled = true;
                break;
        }
        if (handled) super.dispatchAction(action, payloadJson, id);
    }

    /**
     * Used by MAIN_LOGIN_IF_NEEDED; with no payload, no deferred action is stored.
     */
    private void start() {
        start(null);
    }

    /**
     * Stores any "deferredPayload" first, so it can be replayed after the map loads. It then
     * checks for an offline account in the background and either loads the startup map or asks the
     * view to log in.
     */
    private void start(String actionPayload) {
        System.out.println("MainPresenter START " + actionPayload);
        if (actionPayload != null && actionPayload.length() > 0) {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(actionPayload);
            if (payload.has("deferredPayload", true)) {
                IJSONObject deferredPayload = payload.getJSONObject("deferredPayload");
                System.out.println("deferredPayload: " + deferredPayload.toString());
                app.setDeferredAction(deferredPayload);
            }
        }
        onBackgroundThread(new Callable<Boolean>() {
           public Boolean call() {
               // The DAO is opened and closed inside this task, and every read and write below
               // sits between the two calls.
               SQLiteDAO dao = app.getDAO();
               dao.open();
               UserAccount acct = dao.getOfflineAccount();
               boolean isLoggedIn = (acct != null);
               if (isLoggedIn) {
                   MetricReporting reporting = app.getComponents().get(MetricReporting.class)  ;
                   reporting.setUserId(acct.getId());
                   boolean hasSeenReportingOptIn = DAOSettings.getBoolean(app.getDAO(), "seen_reporting_opt_in", false);
                   // Reporting is turned on once, for a logged-in user who has not seen the opt-in
                   // and has collection off. The seen flag is stored, so later starts skip this
                   // step.
                   if (!hasSeenReportingOptIn && !reporting.isCollectionEnabled()) {
                       log.i("Logged in & hasn't seen reporting opt in so enabling reporting");
                       reporting.setCollectionEnabled(true);
                       DAOSettings.putBoolean(app.getDAO(), "seen_reporting_opt_in", true);
                       reporting.logEvent("reporting_legacy_enable", RuntimeProperties.getJSONProvider().getJSONObject());
                   }
               }
               dao.close();
               return isLoggedIn;
           }
       }, new Consumer<Boolean>() {
            public void accept(Boolean isLoggedIn) {
                // isLoggedIn is set only here on the consumer side, so actions dispatched before
                // this point are still deferred.
                MainPresenter.this.isLoggedIn = isLoggedIn;
                if (isLoggedIn) {
                    // The startup map is chosen in the background and applied through
                    // openMapCallback.
                    onBackgroundThread(new Callable<OpenMapOptions>() {
                        public OpenMapOptions call() {
                            return OpenMapOptions.getStartupMap(app.getDAO(), metrics);
                        }
                    }, openMapCallback);
                } else {
                    view.login();
                }
            }
        });
    }

    /**
     * Replays the stored action after 1000 ms through dispatchAction with id 0. It is cleared
     * before the dispatch, so anything the replayed action stores again is kept.
     */
    private void maybeHandleDeferredAction() {
        setTimeout(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final IJSONObject invokingAction = app.getDeferredAction();
                if (invokingAction != null) {
                    app.setDeferredAction(null);
                    dispatchAction(invokingAction.getString("action"), invokingAction.getString("payload"), 0);
                }
                return new Object();
            }
        }, 1000);
    }

    /**
     * Parses a geo: path using the view's minimum device resolution and centers the web map on it.
     * Unparseable input shows an alert; unsupported options are only logged, and the link is still
     * used.
     */
    private void doOpenGeoLink(String path) {
        Parsing.Geo geo = Parsing.parseGeo(path, view.getMinDeviceResolution());
        if (geo == null) {
            metrics.log("Unable to parse geo URI: " + path);
            view.showAlert("Unable to parse URI:\n" + path);
            return;
        }
        if (geo.parseError) {
            metrics.log("Unsupported geo URI options: " + path);
        }
        final int MIN_ZOOM = 14;
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONArray center = RuntimeProperties.getJSONProvider().getJSONArray();
        payload.put("center", center);
        // The center array is filled as longitude then latitude.
        center.add(geo.lon);
        center.add(geo.lat);
        // A negative zoom falls back to a defaultZoom of 14; any other parsed zoom is used as a
        // fixed zoom.
        if (geo.zoom < 0) {
            payload.put("defaultZoom", MIN_ZOOM);
        } else {
            payload.put("zoom", geo.zoom);
        }
        String jsCmd = "org.welvavio.MobileMapUI.dispatch(\"map:center\", " + payload.toString() + ");";
        // A query adds a local-only search after the centering call, and both calls go to the view
        // in one script.
        if (geo.query != null) {
            IJSONObject queryPayload = RuntimeProperties.getJSONProvider().getJSONObject();
            queryPayload.put("query", geo.query);
            queryPayload.put("localOnly", true);
            jsCmd += "org.welvavio.MobileMapUI.dispatch(\"search:request\", " + queryPayload.toString() + ");";
        }
        view.executeJavascript(jsCmd);
    }

    /**
     * Acts on the first path segment. "m" opens or bookmarks a map code; "l" resolves a shortlink
     * and comes back through dispatchAction; "map.html" closes the current map and applies the
     * fragment; "group/<id>/signup/<code>" joins a group. Anything else opens in the browser. Each
     * of these matched branches first checks the server with ensureOpenAppLinkServer.
     */
    public void handleAppLink(final String action, final String payloadJson) {
        final IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
        final IJSONArray segmentsJson = payload.getJSONArray("segments");
        final List<String> segments = new ArrayList<String>();
        for (int i = 0; i < segmentsJson.size(); i++) segments.add(segmentsJson.getString(i));
        final String fragment = payload.getString("fragment", "");
        // Server and scheme are lowercased, so the server comparisons in ensureOpenAppLinkServer
        // ignore case.
        final String server = payload.getString("server", "").toLowerCase();
        final String scheme = payload.getString("scheme", "").toLowerCase();

        // A link with no path segments does nothing.
        if (segments.size() == 0) return;

        if ("m".equals(segments.get(0))) {
            if (ensureOpenAppLinkServer(view, server, "view this map")) return;
            // Codes are uppercased. A missing auth code becomes the empty string, which makes
            // mapIsPresent also count an existing bookmark.
            final String mapCode = (segments.size() <= 1) ? "" : segments.get(1).toUpperCase();
            final String authCode = (segments.size() <= 2) ? "" : segments.get(2).toUpperCase();
            // Only 4- or 5-character map codes go on. "abcd" becomes "ABCD" and is accepted, while
            // "ABC" is dropped without an alert.
            if (mapCode.length() < 4 || mapCode.length() > 5) return;
            onBackgroundThread(new Callable<Boolean>() {
                public Boolean call() {
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    Pair<Boolean, String> result = mapIsPresent(dao.getOfflineAccount().getId(), mapCode, (authCode.length() == 0), dao);
                    dao.close();
                    return result.getFirst();
                }
            }, new Consumer<Boolean>() {
                public void accept(Boolean mapPresent) {
                    // An absent map opens the bookmark dialog, prefilled with the code and auth
                    // code as its hint. A present map is switched to, and the link's fragment is
                    // saved as its view hash through maybeUpdateMapHash.
                    if (!mapPresent) {
                        final IJSONObject payloadJson = RuntimeProperties.getJSONProvider().getJSONObject();
                        payloadJson.put("title", mapCode);
                        payloadJson.put("authCode", authCode);
                        showGroupsDialog(memberCanCreateMap, new Consumer<Pair<List<Pair<String, String>>, Boolean>>() {
                            public void accept(Pair<List<Pair<String, String>>, Boolean> groups) {
                                view.showNewBookmarkDialog(RuntimeProperties.getUpstreamServer(), groups, payloadJson.toString());
                            }
                        });
                    } else {
                        onBackgroundThread(new Callable<Pair<OpenMapOptions, String>>() {
                            public Pair<OpenMapOptions, String> call() {
                                return new Pair<OpenMapOptions, String>(openMapOptions.switchToMap(mapCode, app.getDAO(), metrics), fragment);
                            }
                        }, maybeUpdateMapHash);
                    }
                }
            });
        } else if ("l".equals(segments.get(0))) {
            if (ensureOpenAppLinkServer(view, server, "open this link")) return;
            // A shortlink must be exactly "l/<code>" with no fragment; anything else is refused
            // before any network request.
            if (segments.size() != 2 || fragment.length() > 0) {
                view.showAlert("Unsupported shortlink: " + formatAppLinkPayload(payloadJson));
                return;
            }
            onBackgroundThread(new Callable<String>() {
                public String call() {
                    try {
                        ICommonDAO dao = app.getDAO();
                        dao.open();
                        // The acting account is set from the offline account before the API
                        // request. Any failure is logged and gives an empty target.
                        RequestProperties.setActingAccount(dao.getOfflineAccount());
                        dao.close();
                        IAPIClientProvider client = app.getComponents().get(IAPIClientProvider.class);
                        IJSONObject result = client.request("GET", "/api/v1/shortlink/" + segments.get(1), null);
                        if (result != null) return result.getString("target");
                    } catch (Exception e) {
                        metrics.logException(e);
                    }
                    return "";
                }
            }, new Consumer<String>() {
                public void accept(String uri) {
                    if (uri.length() == 0) {
                        view.showAlert("Unsupported shortlink: " + formatAppLinkPayload(payloadJson));
                        return;
                    }
                    try {
                        URI target = new URI(uri);
                        // The target becomes an app-link payload again. It keeps the original
                        // scheme and server but takes the target's fragment and its non-empty path
                        // segments; a path "/m/ABCD/" gives ["m","ABCD"], which the "m" branch
                        // then handles.
                        final IJSONObject redirectPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                        redirectPayload.put("scheme", scheme);
                        redirectPayload.put("server", server);
                        redirectPayload.put("fragment", target.getRawFragment());
                        IJSONArray segments = RuntimeProperties.getJSONProvider().getJSONArray();
                        for (String segment : target.getPath().split("/")) {
                            if (segment.length() > 0) segments.add(segment);
                        }
                        redirectPayload.put("segments", segments);
                        dispatchAction(Actions.MAIN_HANDLE_APP_LINK, redirectPayload.toString(), 0);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if ("map.html".equals(segments.get(0))) {
            if (ensureOpenAppLinkServer(view, server, "view this map")) return;
            // An open draft must be confirmed first. The confirm carries this action and payload
            // as a continuation, which MAP_CLOSE replays after closing. Otherwise the current map
            // is closed and the fragment is saved as the view hash.
            if (openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.DRAFT) {
                IJSONObject continuePayload = RuntimeProperties.getJSONProvider().getJSONObject();
                continuePayload.put("action", action);
                continuePayload.put("payloadJson", payloadJson);
                view.showConfirm("Close map draft? Unsaved objects will be lost.", Actions.MAP_CLOSE, continuePayload.toString());
            } else {
                onBackgroundThread(new Callable<Pair<OpenMapOptions, String>>() {
                    public Pair<OpenMapOptions, String> call() {
                        return new Pair<OpenMapOptions, String>(openMapOptions.processClose(app.getDAO()), fragment);
                    }
                }, maybeUpdateMapHash);
            }
        } else if (segments.size() > 3 && "group".equals(segments.get(0)) && "signup".equals(segments.get(2))) {
            if (ensureOpenAppLinkServer(view, server, "join this group")) return;
            String groupId = segments.get(1);
            String authCode = segments.get(3);
            view.joinTeam(groupId, authCode);
        } else {
            // Unmatched links are rebuilt as a URL, logged and opened as a webpage.
            final String url = formatAppLinkPayload(payloadJson);
            metrics.log("Received unhandled url: " + url);
            view.openWebpage(url);
        }
    }

    /**
     * Returns true, after showing an alert, when the link must not be handled, and false when the
     * caller may go on. The server must be one of four fixed hosts or a suffix of the upstream
     * server, and it must also be a suffix of the upstream server. A listed host that is not the
     * current upstream gets the sign-out message, with tmpUrl naming the task.
     */
    public static boolean ensureOpenAppLinkServer(BaseView view, String server, String tmpUrl) {
        if (!"fieldmaps.example".equals(server) && !"rescuemaps.example".equals(server) && !"beta.rescuemaps.example".equals(server) && !"fieldmaps-tunnel.example".equals(server) && !RuntimeProperties.getUpstreamServer().endsWith(server)) {
            view.showAlert("Unsupported server: " + server);
            return true;
        }
        final String upstreamServer = RuntimeProperties.getUpstreamServer();
        if (!upstreamServer.endsWith(server)) {
            String errorText = "You\u2019re currently logged into " + RuntimeProperties.getModeString() + ". In order to " + tmpUrl + " you need to sign out, and sign back in to " + server + ".";
            view.showAlert(errorText);
            return true;
        }
        return false;
    }

    private String formatAppLinkPayload(String payloadJson) {
        try {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
            String scheme = payload.getString("scheme");
            String server = payload.getString("server");
            IJSONArray segments = payload.getJSONArray("segments");
            return (scheme + "://" + server + "/" + StringUtils.join(segments.toList(), "/"));
        } catch (Exception e) {
            metrics.logException(e);
            return payloadJson;
        }
    }

    /**
     * Returns true with a user-facing message when the map is stored under the active account. It
     * also returns true when isBookmark is set and a map relation links that account and code.
     * Otherwise it returns false with a null message. The ownership check compares account ids
     * exactly, while the bookmark check ignores case.
     */
    private Pair<Boolean, String> mapIsPresent(String activeAccount, String mapCode, boolean isBookmark, ICommonDAO dao) {
        // check whether the map is already stored locally and owned by this account
        AccountObject map = dao.getAccountObject(CollaborativeMap.class, mapCode);
        if (map != null && activeAccount.equals(map.getAccountId())) {
            return new Pair<Boolean, String>(true, "This map is already in your collection");
        }
        // check for bookmark
        if (isBookmark) {
            for (UserAccountMapRel rel : dao.getAccountRels(UserAccountMapRel.class)) {
                if (rel.getAccountId() != null && rel.getAccountId().toLowerCase().equals(activeAccount.toLowerCase()) &&
                        rel.getMapId() != null && rel.getMapId().toLowerCase().equals(mapCode.toLowerCase())) {
                    return new Pair<Boolean, String>(true, "Map " + mapCode.toUpperCase() + " is already bookmarked");
                }
            }
        }
        return new Pair<Boolean, String>(false, null);
    }

    /**
     * Opening the id that is already open does nothing. Otherwise switchToMap runs in the
     * background, and openMapCallback applies its options.
     */
    private void doOpenMapWithOptionsAsync(final String newMapId) {
        if (newMapId.equals(openMapOptions.getId())) return;
        onBackgroundThread(new Callable<OpenMapOptions>() {
            public OpenMapOptions call() {
                return openMapOptions.switchToMap(newMapId, app.getDAO(), metrics);
            }
        }, openMapCallback);
    }

    /**
     * Sends the current visible-track list to the web map under the same action name.
     */
    private void dispatchTracksUpdatedVisible() {
        IJSONArray payload = TrackPickerPresenter.getVisibleTracks(app.getComponents());
        view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"" + Actions.MAPS_TRACKS_UPDATED_VISIBLE + "\", " + payload.toString() + ");");
    }

    /**
     * Loads the track in the background, uploads it first if it is UNSYNCED, and reads it again so
     * the returned copy reflects the sync. The consumer fits the map to the track's way; an
     * unknown id does nothing.
     */
    private void doSyncTrack(final String id) {
        onBackgroundThread(new Callable<UserTrack>() {
            public UserTrack call() {
                final ICommonDAO dao = app.getDAO();
                dao.open();
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                dao.close();
                final UserTrackService service = app.getComponents().get(UserTrackService.class);
                final UserTrack track = service.get(id);
                if (track != null) {
                    if (track.getState() == AccountObject.State.UNSYNCED) {
                        IAPIClientProvider client = app.getComponents().get(IAPIClientProvider.class);
                        client.syncAccountObject(track);
                    }
                    return service.get(id);
                }
                return null;
            }
        }, new Consumer<UserTrack>() {
            public void accept(UserTrack userTrack) {
                if (userTrack == null) return;
                view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"maps:set_bounds\"," + userTrack.getWay().toGeoJSON() + ");");
            }
        });
    }

    /**
     * Builds the owner choices in the background. The user's own account comes first as "My
     * Account" unless it is a guest, followed by the sorted groups that pass filterGroups, each as
     * id and alias. The pair's second value is the guest flag, and the result goes to withGroups.
     */
    private void showGroupsDialog(final Predicate<UserAccountGroupRel> filterGroups, final Consumer<Pair<List<Pair<String, String>>, Boolean>> withGroups) {
        onBackgroundThread(new Callable<Pair<List<Pair<String, String>>, Boolean>>() {
            public Pair<List<Pair<String, String>>, Boolean> call() {
                List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
                ICommonDAO dao = app.getDAO();
                dao.open();
                final UserAccount acct = dao.getOfflineAccount();
                if (acct != null) {
                    if (!acct.isGuest()) items.add(new Pair<String, String>(acct.getId(), "My Account"));
                    for (UserAccount group : acct.getGroupsSorted(filterGroups)) {
                        items.add(new Pair<String, String>(group.getId(), group.getAlias()));
                    }
                }
                dao.close();
                return new Pair<List<Pair<String, String>>, Boolean>(items, acct.isGuest());
            }
        }, withGroups);
    }

    /**
     * Creates the map on the selected account with URL sharing and PENDING state, and copies the
     * view's config if there is one. It then writes the drafted objects from "state" and switches
     * to the new map.
     */
    private void createMap(final IJSONObject payload) {
        onBackgroundThread(new Callable<OpenMapOptions>() {
            public OpenMapOptions call() {
                CollaborativeMap map = new CollaborativeMap();
                IJSONObject userData = payload.getJSONObject("data");
                map.setDescription(userData.getString("title"));
                map.setSharing(CollaborativeMap.Sharing.URL);
                map.setState(AccountObject.State.PENDING);
                IJSONObject config = payload.getJSONObject("config");
                if (config != null) map.setMapConfig(config.toString());
                SQLiteDAO dao = app.getDAO();
                dao.open();
                // The acting account is set before service.create, so the create request runs as
                // the offline user.
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                CollaborativeMapService service = app.getComponents().get(CollaborativeMapService.class);
                service.create(map, dao.getAccountById(userData.getString("account")));
                // The request tenant becomes the new map's code with permission 40 before toDB, so
                // the drafted objects are written while that map is the tenant.
                RequestProperties.setTenant(map.getCode());
                RequestProperties.setTenantPermission(40);
                DataManager dataManager = app.getComponents().get(DataManager.class);
                dataManager.toDB(dataManager.fromGeoJSON(payload.getJSONObject("state")), true);
                // close the draft, then open the newly created map
                openMapOptions.processClose(dao);
                OpenMapOptions options = openMapOptions.switchToMap(map.getCode(), dao, metrics);
                dao.close();
                return options;
            }
        }, openMapCallback);
    }

    /**
     * All three inputs are uppercased and default to empty. An empty authCode lets mapIsPresent
     * treat an existing bookmark as present. The consumer opens the map when no message comes
     * back, and otherwise shows that message.
     */
    private void createBookmark(final IJSONObject payload) {
        final String mapCode = payload.getString("title", "").toUpperCase();
        final String authCode = payload.getString("authCode", "").toUpperCase();
        final String accountId = payload.getString("account", "").toUpperCase();
        onBackgroundThread(new Callable<Pair<OpenMapOptions, String>>() {
            public Pair<OpenMapOptions, String> call() {
                SQLiteDAO dao = app.getDAO();
                dao.open();
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                Pair<Boolean, String> presence = mapIsPresent(accountId, mapCode, (authCode.length() == 0), dao);
                if (presence.getFirst()) {
                    dao.close();
                    return new Pair<OpenMapOptions, String>(null, presence.getSecond());
                }
                DownstreamAPIV0RequestDispatcher dispatcher = app.getComponents().get(DownstreamAPIV0RequestDispatcher.class);
                // The dispatcher sends the bookmark request, and its error, if any, is kept.
                Pair<String, IJSONObject> bookmarkRequest = dispatcher.handleBookmarkMapRequest(accountId, mapCode, authCode);
                String error = bookmarkRequest.getFirst();
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                // A missing local map becomes an error even when the request reported none; for
                // example, code ABCD with no error and no stored map gives "Failed to sync ABCD,
                // try again later".
                if (error == null && map == null) error = "Failed to sync " + mapCode + ", try again later";
                if (map == null) {
                    if (metrics != null) {
                        metrics.log("Bookmarking map " + mapCode);
                        metrics.log("bookmarkRequest error " + (bookmarkRequest.getFirst() == null ? "null" : bookmarkRequest.getFirst()));
                        metrics.log("bookmarkRequest return " + (bookmarkRequest.getSecond() != null ? bookmarkRequest.getSecond().toString() : "null"));
                    }
                    //remove accountrels to it if we failed to sync the map
                    for (UserAccountMapRel rel : dao.getAccountRels(UserAccountMapRel.class)) {
                        // Relations are matched on map id alone, ignoring case, so relations of
                        // every account to this code are deleted.
                        if (rel.getMapId().toLowerCase().equals(mapCode.toLowerCase())) {
                            if (metrics != null) metrics.log("Clearing bookmark " + rel.toGeoJSON().toString());
                            dao.deleteAccountRel(rel);
                        }
                    }
                    if (metrics != null) metrics.log("Failed to sync bookmark.");
                }
                if (error != null) {
                    dao.close();
                    return new Pair<OpenMapOptions, String>(null, error);
                }
                IAPIClientProvider client = app.getComponents().get(IAPIClientProvider.class);
                // The map is synced with the server before switching to it, all inside the
                // background task.
                client.syncMap(map, true);
                OpenMapOptions options = openMapOptions.switchToMap(mapCode, dao, metrics);
                dao.close();
                return new Pair<OpenMapOptions, String>(options, null);
            }
        }, new Consumer<Pair<OpenMapOptions, String>>() {
            public void accept(Pair<OpenMapOptions, String> result) {
                if (result.getSecond() == null) {
                    try {
                        openMapCallback.accept(result.getFirst());
                    } catch (Exception e) {
                        metrics.logException(e);
                    }
                } else {
                    view.showAlert(result.getSecond());
                }
            }
        });
    }

    /**
     * Stores the tile state as an app message and builds a TILE_MANAGER_START item with the
     * account id and hash. The consumer dispatches that item as a launch action.
     */
    private void startTileManager(final IJSONObject jsonPayload) {
        onBackgroundThread(new Callable<AppMenuItem>() {
            public AppMenuItem call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                UserAccount account = dao.getOfflineAccount();
                AppMenuItem item = null;
                if (account != null) {
                    HashMap<String, Object> payload = new HashMap<String, Object>();
                    payload.put("id", account.getId());
                    payload.put("hash", jsonPayload.getString("hash"));
                    // The state string reaches the tile viewer as an app message under a fixed
                    // key, not in the item payload.
                    app.setAppMessage("TileViewerPresenter:state", jsonPayload.getString("state"));
                    item = AppMenuItem.createMenuItem(Actions.TILE_MANAGER_START, "Account", payload);
                }
                dao.close();
                return item;
            }
        }, new Consumer<AppMenuItem>() {
            public void accept(AppMenuItem item) {
                dispatchAction(item.getAction(), item.getPayload(), 0);
            }
        });
    }

    /**
     * Handles the "top:" keys from the native toolbar; unknown keys are ignored.
     */
    private void handleToolbar(String key) {
        if (view == null) return;

        switch(key) {
            case "top:main":
                // The XOR flips mainNavShown and tests the new value, so one key both opens and
                // closes the drawer.
                if (mainNavShown ^= true) showMainNav();
                else view.hideMainNav(null);
                break;
            case "top:wrench":
                view.executeJavascript("page.ui.buttons['measure'].click();");
                break;
            case "top:add_map_item":
                view.executeJavascript("page.ui.dn.toggleAddMenu();");
                break;
            case "top:map_items":
                view.executeJavascript("page.ui.buttons['mapitems'].click()");
                break;
            case "top:search":
                view.executeJavascript("page.ui.buttons['search'].click()");
                break;
            case "top:layers":
                view.executeJavascript("page.ui.buttons['layers'].click()");
                break;
        }
    }

    /**
     * Adapts presenter and view calls for the location handler; the view calls in uiDispatch,
     * showAlert, verifyPermission and keepScreenOn are skipped when there is no view.
     */
    private MainPresenterLocationHandler.PresenterCallback buildLocationCallback() {
        return new MainPresenterLocationHandler.PresenterCallback() {
            // Stops a second waiting indicator from opening while one is shown;
            // hideGettingLocation resets it.
            boolean isWaiting = false;
            @Override
            public void showGettingLocation() {
                if(!isWaiting) {
                    showWaiting(LOCATION_WAITING_TAG, LOCATION_WAITING_MESSAGE, Actions.LOCATION_CANCEL_SEARCH, true, true);
                    isWaiting = true;
                }
            }

            @Override
            public void hideGettingLocation() {
                dismissWaiting(LOCATION_WAITING_TAG);
                isWaiting = false;
            }

            @Override
            public void uiDispatch(String command) {
                if(view != null) view.executeJavascript(command);
            }

            @Override
            public void showAlert(String message) {
                if(view != null)
                    view.showAlert(message);
            }

            @Override
            public boolean verifyPermission(int callbackData, String actionPayload) {
                if(view != null) {
                    if(view.getLocationPermission())
                        return true;

                    // Without permission, the callback id and payload are packed into JSON and
                    // passed with the permission request. Until permission is granted, false is
                    // returned, as it is when there is no view.
                    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
                    json.put("id", callbackData);
                    json.put("payload", actionPayload);
                    String s = json.toString();

                    view.requestLocationPermission(s);
                    return false;
                }
                return false;
            }

            @Override
            public void keepScreenOn(boolean isOn){
                if(view != null )
                    view.keepScreenOn(isOn);
            }

            @Override
            public void recoverTrackDone() {
                // Goes through dispatchAction so the deferred action is replayed after recovery,
                // as MAP_LOADED does when there is nothing to recover.
                dispatchAction(Actions.RECOVER_TRACK_DONE, "", 0);
            }

        };
    }

    /**
     * getMainMenuItems reads the database, so the menu is built on a background thread before the
     * drawer is updated and shown.
     */
    private void showMainNav() {
        onBackgroundThread(this::getMainMenuItems, new Consumer<MainNavInfo>() {
            public void accept(MainNavInfo nav) {
                view.updateMainNav(nav);
                view.showMainNav();
            }
        });

    }

    /**
     * The map actions depend on draft mode: a saved map gets details (only if found locally) and
     * close, while draft and clean maps get save and clear. Without an offline account only those
     * map actions are returned. Otherwise library links, QR scan, configuration items and help
     * follow.
     */
    public MainNavInfo getMainMenuItems() {
        MainNavInfo nav = new MainNavInfo();
        ICommonDAO dao = app.getDAO();
        dao.open();
        UserAccount acct = dao.getOfflineAccount();
        nav.draftMode = openMapOptions.getDraftMode();
        nav.mapActions = new ArrayList<AppMenuItem>();
        nav.navigationMenuItems = new ArrayList<AppMenuItem>();
        // One empty JSON object is shared as the payload of every item here that carries no data.
        IJSONObject nullPayload = RuntimeProperties.getJSONProvider().getJSONObject();

        if (openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.SAVED) {
            log.d("While building menu, map ID is " + openMapOptions.getId());
            CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, openMapOptions.getId());
            if (map != null) {
                nav.mapTitle = map.getDescription();
                // A blank or whitespace-only description is shown as "N/A".
                if (nav.mapTitle == null || nav.mapTitle.trim().length() == 0) nav.mapTitle = "N/A";
                nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_DETAILS, "ic_menu_map_details", "Show Details", nullPayload));
            }
            nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE, "ic_menu_map_close", "Close Map", nullPayload));
        } else if (openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.DRAFT) {
            nav.mapTitle = "Unsaved Map";
            nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CREATE, "ic_menu_map_save", "Save Map", nullPayload));
            nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE_PROMPT, "ic_menu_map_clear", "Clear Map", nullPayload));
        } else if (openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.CLEAN) {
            // The clean-mode items pass false as payload, where the others pass the empty JSON
            // object.
            nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CREATE, "ic_menu_map_save", "Save Map", false));
            nav.mapActions.add(AppMenuItem.createMenuItem(Actions.MAP_CLOSE_PROMPT, "ic_menu_map_clear", "Clear Map", false));
        }

        if (acct == null) {
            dao.close();
            return nav;
        }

        List<AppMenuItem> library = new ArrayList<AppMenuItem>();
        // The user's own maps link appears only for non-guests and always allows adding bookmarks.
        if (!acct.isGuest()) {
            library.add(getLibraryLink(acct, true, !acct.isGuest()));
        }
        // Offline tiles are offered if the account or any of its groups has offline data;
        // otherwise the item becomes an "alert" action with an upgrade message.
        boolean hasOfflineTiles = acct.getFeatures().isOfflineData();
        List<UserAccount> groups = acct.getGroupsSorted(null);
        for (UserAccount group : groups) {
            // A group's maps link allows adding only when authGroup for that group is 16 or more.
            library.add(getLibraryLink(group, false, (acct.authGroup(group.getId()) >= 16)));
            hasOfflineTiles |= group.getFeatures().isOfflineData();
        }
        // The tracks link, like the user's own maps link, is left out for guests.
        if (!acct.isGuest()) library.add(getAccountTracksLink(acct));

        nav.navigationMenuItems.addAll(library);
        nav.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.MAIN_CAPTURE_QR, "ic_menu_scan_code", "Scan QR Code", nullPayload));
        nav.navigationMenuItems.add(AppMenuItem.createSeparator("Configuration"));

        if (hasOfflineTiles) {
            nav.navigationMenuItems.add(AppMenuItem.createMenuItem("main:tileManager", "ic_menu_download_layers", "Download Layers", nullPayload));
        } else {
            HashMap<String, String> message = new HashMap<String, String>();
            // The upgrade message picks one of two product names from the runtime mode.
            message.put("message", "For access to offline layer downloads, please upgrade your " + ("SAR".equals(RuntimeProperties.getMode()) ? "RescueMaps" : "FieldMaps") + " account");
            nav.navigationMenuItems.add(AppMenuItem.createMenuItem("alert", "ic_menu_download_layers", "Download Layers", message));
        }

        nav.navigationMenuItems.add(getGeoImagesLink(acct));
        nav.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.MAP_SETTINGS_START, "ic_menu_display_options", "Display Options", nullPayload));
        nav.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.SETTINGS_START, "ic_menu_settings", "Settings", nullPayload));
        Map<String, Object> accountDetailsPayload = new HashMap<String, Object>();
        // The Account screen is told whether a draft is open.
        accountDetailsPayload.put("draft", (openMapOptions.getDraftMode() == OpenMapOptions.DraftMode.DRAFT));
        nav.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.ACCOUNT_DETAIL_START, "ic_menu_account", "Account", accountDetailsPayload));
        Map<String, Object> helpPayload = new HashMap<String, Object>();
        // The help URL is chosen by comparing the mode string with "SAR".
        helpPayload.put("url", RuntimeProperties.getModeString().equals("SAR") ? "https://rescuemaps.example/help" : "https://fieldmaps.example/help");
        nav.navigationMenuItems.add(AppMenuItem.createMenuItem(Actions.LINK_OPEN, "ic_questionmark", "Help", helpPayload));

        dao.close();

        return nav;
    }

    /**
     * Titles follow a rule: a group gets "<alias> Maps", a user with any group relations gets
     * "Your Maps", and otherwise it is "Maps". The add action and icon are included only when
     * canAdd is true, and the item opens the map picker for the account id.
     */
    private AppMenuItem getLibraryLink(UserAccount acct, boolean isUser, boolean canAdd) {
        String title = "Maps";
        if (!isUser) title = acct.getAlias() + " Maps";
        else if (acct.getGroupRels().size() > 0) title = "Your Maps";
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("id", acct.getId());
        payload.put("title", title);
        if (canAdd) {
            payload.put("addAction", Actions.BOOKMARK_CREATE);
            payload.put("addIcon", "ic_nav_add");
        }
        return AppMenuItem.createMenuItem(Actions.LIBRARY_MAPS, "ic_menu_maps", title, payload);
    }

    /**
     * Opens the track picker for the account id under the fixed title "Tracks".
     */
    private AppMenuItem getAccountTracksLink(UserAccount acct) {
        String title = "Tracks";
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("id", acct.getId());
        payload.put("title", title);
        return AppMenuItem.createMenuItem(Actions.LIBRARY_TRACKS, "ic_menu_tracks", title, payload);
    }

    /**
     * Opens the geo-image picker for the account id under the title "Map Sheets".
     */
    private AppMenuItem getGeoImagesLink(UserAccount acct) {
        String title = "Map Sheets";
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("id", acct.getId());
        payload.put("title", title);
        return AppMenuItem.createMenuItem(Actions.LIBRARY_GEO_IMAGES, "ic_menu_map_sheets", title, payload);
    }

    /**
     * If the drawer is open, it is marked closed and the task goes to the view's hide call; if it
     * is already closed, the task runs at once. A null task is accepted in both cases.
     */
    private void closeMainNav(Runnable task) {
        if (mainNavShown) {
            mainNavShown = false;
            view.hideMainNav(task);
        } else if (task != null) {
            task.run();
        }
    }

    /**
     * Rebuilds the menu only on a change from closed to open, so repeated open notices do not
     * reload it.
     */
    public void mainNavToggled(boolean isOpening) {
        if (isOpening && !mainNavShown) {
            showMainNav();
        }
        mainNavShown = isOpening;
    }

    /**
     * Runs a reset call in the web map and dismisses any dialog, then closes the drawer and runs
     * task, either through the hide call or at once.
     */
    private void resetMapView(Runnable task) {
        view.executeJavascript("org.welvavio.mn.pop()");
        view.maybeDismissDialog();
        closeMainNav(task);
    }

    /**
     * Returns null until logged in. Otherwise "appstate" holds the visible tracks and the location
     * handler's entries, and "preload" holds the draft map's state when a draft exists.
     */
    public IJSONObject getAppState() {
        IJSONObject state = null;
        if (isLoggedIn) {
            IJSONObject appstate = RuntimeProperties.getJSONProvider().getJSONObject();
            appstate.put("visibleTracks", TrackPickerPresenter.getVisibleTracks(app.getComponents()));
            state = RuntimeProperties.getJSONProvider().getJSONObject();
            state.put("appstate", appstate);
            locationHandler.populateAppState(appstate);
            IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
            final String draftJson = openMapOptions.getDraftMap();
            if (draftJson != null) preload.put("state", RuntimeProperties.getJSONProvider().getJSONObject(draftJson));
            state.put("preload", preload);
        }
        return state;
    }

    /**
     * Applies a link fragment to a map. It stamps lastViewSaveTime, saves {"hash": fragment} as
     * the view config of the given options in the background, and passes the result to
     * openMapCallback.
     */
    private final Consumer<Pair<OpenMapOptions, String>> maybeUpdateMapHash = new Consumer<Pair<OpenMapOptions, String>>() {
        public void accept(Pair<OpenMapOptions, String> item) {
            final OpenMapOptions openMapOptions = item.getFirst();
            final String hash = item.getSecond();
            lastViewSaveTime = System.currentTimeMillis();
            final IJSONObject viewConfig = RuntimeProperties.getJSONProvider().getJSONObject();
            viewConfig.put("hash", hash);
            onBackgroundThread(new Callable<OpenMapOptions>() {
                public OpenMapOptions call() {
                    return openMapOptions.saveViewConfig(viewConfig.toString(), app.getDAO());
                }
            }, openMapCallback);
        }
    };

    /**
     * The same instance coming back means nothing changed, so there is no reload. A new URL resets
     * mapPermission to 20, closes the location handler's map and shows the loading indicator that
     * MAP_LOADED dismisses. In every other case the page is reloaded, resolved against the app's
     * local URL.
     */
    private final Consumer<OpenMapOptions> openMapCallback = new Consumer<OpenMapOptions>() {
        public void accept(OpenMapOptions item) {
            if (openMapOptions == item) {
                System.out.println("opening map: options is same instance. Skipping reload");
                return;
            }
            String oldUrl = openMapOptions.getUrl();
            String newUrl = item.getUrl();
            openMapOptions = item;
            if (!Objects.equals(oldUrl, newUrl)) {
                mapPermission = 20;
                metrics.log("Open map " + item.getUrl());
                locationHandler.closeMap();
                showWaiting(WAITING_TAG, "Loading ...", Actions.MAP_CLOSE, true, false);
            }
            // Restarting the throttle here drops view-config saves sent within a second of
            // loading.
            lastViewSaveTime = System.currentTimeMillis();
            view.loadUrl(app.getLocalUrl().resolve(item.getUrl()));
        }
    };

    /**
     * Each subscription observes on the main thread and is registered with trackSubscription, so
     * handlers run where view calls are made.
     */
    private void wireEvents(MobileApp app, Scheduler mainThread) {
        trackSubscription(app.getEventObserver(MapIdChangeEvent.class).observeOn(mainThread).subscribe(new Consumer<MapIdChangeEvent>() {
            public void accept(MapIdChangeEvent event) {
                // If the open map's id was replaced after upload, the user is told, and the map
                // reopens under the new id once the drawer is hidden.
                if (event.oldId.equals(openMapOptions.getId())) {
                  view.showAlert("Map was uploaded to server and must be reloaded.");
                  view.hideMainNav(new Runnable() {
                      public void run() { doOpenMapWithOptionsAsync(event.newId); }
                  });
                }
            }
        }));
        trackSubscription(app.getEventObserver(AccountObjectsSyncEvent.class).observeOn(mainThread).subscribe(new Consumer<AccountObjectsSyncEvent>() {
            @Override
            public void accept(AccountObjectsSyncEvent accountObjectsSyncEvent) {
                boolean hasTracks = false;
                // A single UserTrack among the synced objects is enough to refresh the
                // visible-track list.
                for (AccountObjectSyncResult result : accountObjectsSyncEvent.items) {
                    if (result.obj instanceof UserTrack) {
                        hasTracks = true;
                        break;
                    }
                }
                if (hasTracks) dispatchAction(Actions.MAPS_TRACKS_UPDATED_VISIBLE, null, 0);
            }
        }));
        trackSubscription(app.getEventObserver(SettingsChangedEvent.class).observeOn(mainThread).subscribe(new Consumer<SettingsChangedEvent>() {
            public void accept(SettingsChangedEvent settingsChangedEvent) {
                // A settings change pushes the display settings and then the compass options to
                // the web map.
                String mapSettings = settingsProvider.getDisplay();
                view.executeJavascript("org.welvavio.MobileMapUI.dispatch(\"browser_settings:apply\", " + mapSettings + ");");
                MobileSettingsProvider.Location location = settingsProvider.getLocation();
                view.executeJavascript("appInterface.applyCompassSettings('" + location.getShowHeading() + "', '" + location.getNorthReference() + "');");
            }
        }));
    }

}
