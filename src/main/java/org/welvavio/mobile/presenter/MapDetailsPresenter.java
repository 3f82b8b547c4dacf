/*
 * Shows the details of one collaborative map and runs its open, share, QR code, sync and delete
 * actions. dispatchAction routes action strings: "start" reads the map code and loadDetail caches
 * the owner, permission, manager flag and sharing mode, which renderMapDetail pushes to the view
 * along with a menu bitmask. Sharing goes from getSharingType, through an optional link-type
 * picker and generateSharingURL, then back through dispatchAction with an access code as the
 * payload. Syncing can replace the map code, and "finish" reports that change to the caller as
 * JSON. Instances come from create, which also subscribes to map id change events.
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class MapDetailsPresenter extends BasePresenter<MapDetailsPresenter.View> {

    public interface View extends BaseView {

        void setLocation(String location);
        void setOwner(String name);
        void setPermission(String title);
        void setTimes(Long updated, Long lastSync);
        void indicateSyncProgress(boolean b);
        void gotoMap(String mapCode);
        void updateMenuActions(int actions);
        void setMapText(String description, String comments);
        void showListPickerDialog(String title, List<AppMenuItem> menu);
        void launchSharing(String title, String url);

    }

    /**
     * These strings are the action names that dispatchAction switches on and that are embedded in
     * picker menu items.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String OPEN = "map/open";
        public static final String QR_SELECT = "map/qr-select";
        public static final String SHARE_TYPE_SELECTED = "map/share-type-selected";
        public static final String QR_GENERATE = "map/qr-generate";
        public static final String SHARE = "map/share";
        public static final String SHARE_LINK = "map/share-link";
        public static final String SYNC = "map/sync";
        public static final String SYNC_CONFIRM = "map/sync-confirm";
        public static final String DELETE = "map/delete";
    }

    /**
     * Each flag is a distinct bit, so renderMapDetail can OR them into one int for
     * updateMenuActions.
     */
    public static int ACTIONS_OPEN = 1;
    public static int ACTIONS_DELETE = 1 << 1;
    public static int ACTIONS_SYNC = 1 << 2;
    public static int ACTIONS_SHARE = 1 << 3;
    public static int ACTIONS_QR = 1 << 4;

    /**
     * Set by "start", then replaced when a sync returns a map with another code or when a
     * MapIdChangeEvent names the old code.
     */
    private String mapCode;
    private String ownerName;
    private String permission;
    private boolean isLocalOnly;
    private boolean isManager;
    /**
     * Non-null only after a sync changed the map code; it holds originalCode and newCode and is
     * sent on "finish".
     */
    private Map<String, String> result;
    /**
     * Cached by loadDetail and syncNow so canGenerateAccessCode and hasPublicUrl can be answered
     * without another DAO read.
     */
    private CollaborativeMap.Sharing mapSharing;

    private MapDetailsPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }

    public void dispatchAction(String action, String payloadJson, int triggerId) {
        switch(action) {
            case "start":
                // The start payload must be a JSON object with a "map" key holding the map code.
                mapCode = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("map");
                loadDetail();
                break;
            case Actions.OPEN:
                if(mapCode != null) view.gotoMap(mapCode);
                break;
            case Actions.QR_SELECT:
                getSharingType(Actions.QR_GENERATE);
                break;
            case Actions.SHARE_TYPE_SELECTED:
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                String shareAction = payload.getString("shareAction");
                // Only the Read menu item carries "public", and only when the map has a public
                // URL, so that choice skips access code generation and dispatches shareAction with
                // a null payload.
                if(payload.getBoolean("public", false)) {
                    dispatchAction(shareAction, null, 0);
                } else {
                    generateSharingURL(payload.getInteger("type"), shareAction);
                }
                break;
            case Actions.QR_GENERATE:
                displayQRCode(payloadJson);
                break;
            case Actions.SHARE:
                getSharingType(Actions.SHARE_LINK);
                break;
            case Actions.SHARE_LINK:
                // The payload here is the raw access code, not JSON; e.g. code "ABC" with access
                // code "XYZ" gives server + "/m/ABC/XYZ", and a null code gives server + "/m/ABC".
                String accessCode = payloadJson;
                final String url = RuntimeProperties.getUpstreamServer() + "/m/" + mapCode + (accessCode == null ? "" : "/" + accessCode);
                sendLink(url);
                break;
            case Actions.SYNC:
                syncNow(false);
                break;
            case Actions.SYNC_CONFIRM:
                syncNow(true);
                break;
            case Actions.DELETE:
                delete();
                break;
            case "finish":
                // A caller gets the code change from a sync only when result was set; otherwise
                // finish is plain.
                if(result != null) {
                    view.finish(null, new Gson().toJson(result));
                } else {
                    view.finish();
                }
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
        }
    }

    private void loadDetail() {
        onBackgroundThread(new Callable<CollaborativeMap>() {
            @Override
            public CollaborativeMap call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                UserAccount self = dao.getOfflineAccount();
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                UserAccount mapAccount = map.getAccount();
                mapSharing = map.getSharing();
                // An authUser value of 30 or more counts as manager, matching the types 30 and 40
                // labelled "Manage" below.
                isManager = map.authUser(self) >= 30;
                boolean isOwner = (mapAccount != null && self.getId().equals(mapAccount.getId()));
                // A map with no account shows "Other account", one owned by the offline account
                // shows "Your account", and otherwise the owner's alias is shown.
                ownerName = mapAccount == null ? "Other account" : (isOwner ? "Your account" : mapAccount.getAlias());
                permission = null;
                // Permission stays null for the owner, when no map relation matches, or when the
                // type is not one of the listed values; the break after the switch stops at the
                // first matching relation.
                if(!isOwner) {
                    for(UserAccountMapRel mapRel : self.getMapRels()) {
                        if (mapRel.getMapId().equals(map.getCode())) {
                            int type = mapRel.getType();
                            switch(type) {
                                case 0:
                                    permission = "No access";
                                    break;
                                case 10:
                                    permission = "Read only";
                                    break;
                                case 16:
                                    permission = "Update but not delete";
                                    break;
                                case 20:
                                    permission = "Write";
                                    break;
                                case 30:
                                case 40:
                                    permission = "Manage";
                                    break;
                            }
                            break;
                        }
                    }
                }
                dao.close();
                return map;
            }
        }, new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                // A PENDING map has not yet been pushed to the server, and that flag drives the
                // location, the menu and the sharing checks.
                isLocalOnly = map.getState() == AccountObject.State.PENDING;
                renderMapDetail(map);
            }
        });

    }

    private void renderMapDetail(CollaborativeMap map) {
        view.setMapText(map.getDescription(), map.getComments());
        // Local-only maps have no server URL, so the location is cleared rather than pointing at a
        // map that does not exist upstream.
        view.setLocation(isLocalOnly ? null : RuntimeProperties.getUpstreamServer() + "/m/" + map.getCode());
        view.setOwner(ownerName);
        view.setPermission(permission);
        view.setTimes(map.getUpdated(), map.getLastSync());
        // For example, a synced, non-private map that the user manages gives OPEN|SYNC|SHARE|QR =
        // 1+4+8+16 = 29, and a local-only map with private sharing gives OPEN|SYNC|DELETE = 7.
        view.updateMenuActions(ACTIONS_OPEN | ACTIONS_SYNC | (isLocalOnly ? ACTIONS_DELETE : 0) | (!isLocalOnly ? ACTIONS_SHARE : 0) | ((canGenerateAccessCode() || hasPublicUrl()) ? ACTIONS_QR : 0));
    }

    private void syncNow(boolean confirmed) {
        // Collects an error from the background callable so the consumer can tell failure from
        // success, since both return the map.
        final HashMap<String, String> results = new HashMap<String, String>();
        // A local map needs confirmation first; the confirm dialog re-enters dispatchAction with
        // SYNC_CONFIRM, which calls this with confirmed true.
        if(isLocalOnly && !confirmed) {
            view.showConfirm("Sync this local map to your online account?", Actions.SYNC_CONFIRM, null);
            return;
        }
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<CollaborativeMap>() {
            public CollaborativeMap call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                // The tenant and acting account are set before any client call so the push or sync
                // runs against this map and the offline account.
                RequestProperties.setTenant(mapCode);
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                IAPIClientProvider clientProvider = app.getComponents().get(IAPIClientProvider.class);

                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                boolean success = false;
                // A pending map is pushed, and a non-null result replaces it, possibly with a new
                // code; an existing map is synced in place.
                if(map.getState() == AccountObject.State.PENDING) {
                    CollaborativeMap pushed = clientProvider.pushPendingMap(map);
                    success = (pushed != null);
                    if(success) map = pushed;
                } else {
                    try {
                        success = clientProvider.syncMap(map, true).get();
                    } catch (IOException e) {}
                }
                if(!success) {
                    results.put("error", "unable to sync map");
                }
                dao.close();
                return map;
            }
        }, new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                String errorMessage = results.get("error");
                if(errorMessage != null) {
                    if(view != null) view.showAlert(errorMessage);
                } else {
                    // When the push assigned a new code, the change is recorded for "finish" and
                    // mapCode follows it so later actions target the new map.
                    if (!map.getCode().equals(mapCode)) {
                        result = new HashMap<String, String>();
                        result.put("originalCode", mapCode);
                        result.put("newCode", map.getCode());
                        mapCode = map.getCode();
                    }
                    mapSharing = map.getSharing();
                    isLocalOnly = map.getState() == AccountObject.State.PENDING;
                }
                if(view != null) view.indicateSyncProgress(false);
                // Rendering happens on failure too, using the map as read before the failed
                // attempt.
                renderMapDetail(map);
            }
        });
    }

    private void delete() {
        onBackgroundThread(new Callable<String>() {
            public String call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                DataManager manager = app.getComponents().get(DataManager.class);
                // removeAllFromDB acts on the current tenant, so the tenant is switched to this
                // map and then restored to the previous value.
                String oldTenant = RequestProperties.getTenant();
                RequestProperties.setTenant(mapCode);
                manager.removeAllFromDB();
                RequestProperties.setTenant(oldTenant);
                CollaborativeMapService service = app.getComponents().get(CollaborativeMapService.class);
                service.delete(mapCode);
                dao.close();
                return mapCode;
            }
        }, new Consumer<String>() {
            public void accept(String code) {
                Map<String, String> args = new HashMap<String, String>();
                // The caller receives the deleted code with an empty newCode, in the same shape as
                // the result sent after a sync changes the code.
                args.put("originalCode", code);
                args.put("newCode", "");
                view.finish(null, new Gson().toJson(args));
            }
        });
    }

    private void sendLink(final String url) {
        usingMap(new Consumer<CollaborativeMap>() {
            public void accept(CollaborativeMap map) {
                // The state is read again from the DAO instead of relying on isLocalOnly, so a map
                // synced since loading can be shared.
                if(map.getState() == AccountObject.State.PENDING) {
                    view.showAlert("This map only exists on this device. To share the map it must be synced first.");
                } else {
                    view.launchSharing(map.getDescription(), url);
                }
            }
        });
    }

    /**
     * Loads the current map for mapCode on the background thread and passes it to the given
     * handler.
     */
    private void usingMap(Consumer<CollaborativeMap> handler) {
        onBackgroundThread(new Callable<CollaborativeMap>() {
            public CollaborativeMap call() {
                ICommonDAO dao = app.getDAO();
                dao.open();
                CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, mapCode);
                dao.close();
                return map;
            }
        }, handler);
    }

    private boolean canGenerateAccessCode() {
        // Access codes require both a non-private sharing mode and manager rights.
        return mapSharing != CollaborativeMap.Sharing.PRIVATE && isManager;
    }

    private boolean hasPublicUrl() {
        // URL and PUBLIC sharing expose the map without an access code.
        return mapSharing == CollaborativeMap.Sharing.URL || mapSharing == CollaborativeMap.Sharing.PUBLIC;
    }

    /**
     * Managers of non-private maps get a picker of link types; others can share only if the map
     * has a public URL; local maps are always refused.
     */
    private void getSharingType(String shareAction) {
        if(isLocalOnly) {
            view.showAlert("This map is not yet synced to the server. Please try again later.");
        } else if(canGenerateAccessCode()) {
            // One payload object is changed between createMenuItem calls: "public" is removed
            // after the Read item, and "type" is overwritten for each item.
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
            payload.put("shareAction", shareAction);
            List<AppMenuItem> menu = new ArrayList<AppMenuItem>();
            if(hasPublicUrl()) payload.put("public", true);
            // Types 10, 16 and 20 are the values loadDetail labels "Read only", "Update but not
            // delete" and "Write".
            payload.put("type", 10);
            menu.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Read", payload));
            payload.remove("public");
            payload.put("type", 16);
            menu.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Update", payload));
            payload.put("type", 20);
            menu.add(AppMenuItem.createMenuItem(Actions.SHARE_TYPE_SELECTED, "Write", payload));
            view.showListPickerDialog("Select Link Type", menu);
        } else if(hasPublicUrl()) {
            dispatchAction(shareAction, null, 0);
        } else {
            view.showAlert("You do not have permission to share this map.");
        }

    }

    private void generateSharingURL(final int type, final String shareAction) {
        onBackgroundThread(new Callable<Pair<String, IJSONObject>>() {
            public Pair<String,IJSONObject> call() throws Exception {
                ICommonDAO dao = app.getDAO();
                dao.open();
                // The acting account must be set before the dispatcher generates an access code on
                // the map's behalf.
                RequestProperties.setActingAccount(dao.getOfflineAccount());
                dao.close();
                DownstreamAPIV0RequestDispatcher dispatcher = app.getComponents().get(DownstreamAPIV0RequestDispatcher.class);
                // The pair holds an error message first and the access code JSON second; either
                // may be null.
                return dispatcher.handleGenerateAccessCode(mapCode, type);
            }
        }, new Consumer<Pair<String, IJSONObject>>() {
            public void accept(Pair<String, IJSONObject> result) throws Exception {
                IJSONObject cmac = result.getSecond();
                String accessCode = null;
                // The access code is the "id" of the returned JSON, and a missing id counts as
                // failure.
                if(cmac != null) accessCode = cmac.getString("id", null);
                if(result.getSecond() != null && accessCode != null) {
                    dispatchAction(shareAction, accessCode, 0);
                } else {
                    String error = result.getFirst();
                    // A generic message is shown when the dispatcher supplied no error text.
                    view.showAlert(error == null ? "Unable to generate Access Code" : error);
                }
            }
        });
    }

    private void displayQRCode(final String accessCode) {
        // For example, map "ABC" with access code "XYZ" requests server + "/mapqrcode/ABC/XYZ";
        // with no access code the last segment is omitted.
        final String url = RuntimeProperties.getUpstreamServer() + "/mapqrcode/" + mapCode + (accessCode == null ? "" : "/" + accessCode);
        onBackgroundThread(new Callable<Pair<Boolean, byte[]>>() {
            public Pair<Boolean, byte[]> call() throws Exception {
                try {
                    // Any exception while fetching or reading, including a failed cast of the
                    // content, becomes a false pair and shows an alert.
                    InputStream in = (InputStream) new URL(url).getContent();
                    try {
                        byte[] image = IOUtils.toByteArray(in);
                        return new Pair<Boolean, byte[]>(true, image);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                } catch(Exception e) {
                    return new Pair<Boolean, byte[]>(false, null);
                }
            }
        }, new Consumer<Pair<Boolean, byte[]>>() {
            public void accept(Pair<Boolean, byte[]> result) throws Exception {
                // The fetched bytes are Base64-encoded into the payload for the "Image" screen,
                // with sharing of the image turned off.
                if(result.getFirst()) {
                    IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                    payload.put("title", "QR Code");
                    payload.put("filename", "map-qr-code.bmp");
                    payload.put("filetype", "image/bmp");
                    payload.put("b64Image", Base64.encode(result.getSecond()));
                    payload.put("allowShare", false);
                    view.launch("Image", "start", payload.toString());
                } else {
                    view.showAlert("Unable to fetch QR code.");
                }
            }
        });
    }

    private void wireEvents() {
        // The subscription is passed to trackSubscription; an event whose old id equals the
        // current code switches to the new id and reloads the details.
        trackSubscription(app.getEventObserver(MapIdChangeEvent.class).subscribe(new Consumer<MapIdChangeEvent>() {
            public void accept(MapIdChangeEvent event) {
                if(event.oldId.equals(mapCode)) {
                    mapCode = event.newId;
                    loadDetail();
                }
            }
        }));
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and it makes sure
     * wireEvents has run.
     */
    public static MapDetailsPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        MapDetailsPresenter presenter = new MapDetailsPresenter(app, view, mainThread, logFactory.getLogger("MapDetailsP"));
        presenter.wireEvents();
        return presenter;
    }
}
