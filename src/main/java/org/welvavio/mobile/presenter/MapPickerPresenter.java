/*
 * Drives a screen that lists the maps of one account and hands the user's choice back to the
 * caller. dispatchAction routes view actions: "start" stores the list detail and calls
 * loadAndDisplayMapPicker, which builds menu items on a background thread and passes them to the
 * view. Map events wired in create, list refreshes and finished syncs all reload the list the same
 * way. The changes map collects original-to-new code pairs reported by the details screen and
 * returns them as JSON on "finish".
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AnyMap;
import org.welvavio.mobile.model.AppMenuItem;

public class MapPickerPresenter extends BasePresenter<MapPickerPresenter.View> {

    /**
     * Set from the "start" payload; it supplies the account id and the add-button action and icon,
     * so loads and the add check depend on "start" coming first.
     */
    private IJSONObject listDetail;
    /**
     * Maps an original map code to its new code, filled from LIST_REFRESH payloads; a later change
     * for the same original code overwrites the earlier one.
     */
    Map<String, String> changes = new HashMap<>();

    private MapPickerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int actionId) {
        // The add action's name comes from the start payload, so it is matched before the switch;
        // it finishes with only the account id as payload. Before "start", listDetail is null and
        // this check is skipped.
        if (listDetail != null && action.equals(listDetail.getString("addAction"))) {
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
            payload.put("id", listDetail.getString("id"));
            view.finish(action, payload.toString());
            return;
        }
        switch (action) {
            case "start":
                listDetail = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.setTitle(listDetail.getString("title"));
                loadAndDisplayMapPicker();
                break;
            case "finish":
                // Reports renames only when at least one was recorded, e.g. code "A" renamed to
                // "B" finishes with "maps:updated" and {"A":"B"}.
                if (changes.size() > 0) {
                    view.finish("maps:updated", new Gson().toJson(changes));
                } else {
                    view.finish();
                }
                break;
            case MapPickerPresenter.Actions.MAP_OPEN:
                view.finish(action, payloadJson);
                break;
            case MapPickerPresenter.Actions.LIST_REFRESH:
                // The details screen may return no payload or the text "null"; only a payload with
                // an originalCode records a change, but the list reloads in every case.
                if (payloadJson != null && !"null".equals(payloadJson)) {
                    IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                    String original = payload.getString("originalCode");
                    if (original != null) {
                        changes.put(original, payload.getString("newCode"));
                    }
                }
                loadAndDisplayMapPicker();
                break;
            case MapPickerPresenter.Actions.MAP_DETAILS:
                IJSONObject newPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                // Drops the first and last characters, so a quoted value such as "M1" becomes M1;
                // the payload must be at least two characters long. The details screen replies
                // with LIST_REFRESH, so its result returns through that case.
                newPayload.put("map", payloadJson.substring(1, payloadJson.length() - 1));
                newPayload.put("canOpen", true);
                view.launch("MapDetails", "", newPayload.toString(), MapPickerPresenter.Actions.LIST_REFRESH);
                break;
            case MapPickerPresenter.Actions.SYNC:
                syncNow();
                break;
            default:
                super.dispatchAction(action, payloadJson, actionId);
                break;
        }
    }

    private void loadAndDisplayMapPicker() {
        // The DAO query and item building run off the main thread; the Consumer below receives the
        // result and updates the view.
        onBackgroundThread(new Callable<MapPickerData>() {
            @Override
            public MapPickerData call() {
                MapPickerData data = new MapPickerData();
                data.items = new ArrayList<>();
                ICommonDAO dao = app.getDAO();
                dao.open();
                // The account comes from the id in listDetail, so this needs "start" to have run.
                UserAccount account = dao.getAccountById(listDetail.getString("id"));
                List<AnyMap> listMaps = AnyMap.getAllMaps(account);
                data.addAction = listDetail.getString("addAction");
                data.addIcon = listDetail.getString("addIcon");
                for (AnyMap any : listMaps) {
                    List<AppMenuItem> moreActions = new ArrayList<>();
                    // Each row carries a "Map Detail" secondary action holding the map code, which
                    // leads to the MAP_DETAILS case.
                    moreActions.add(AppMenuItem.createMenuItem(MapPickerPresenter.Actions.MAP_DETAILS, "ic_list_info", "Map Detail", any.getMap().getCode()));

                    String icon = null;
                    // The icon follows the sync state; synced maps are further split into owned
                    // maps and bookmarks. A state not listed here leaves the icon null.
                    switch (any.getMap().getState()) {
                        case ERROR:
                            icon = "ic_list_syncstate_error";
                            break;
                        case PENDING:
                            icon = "ic_list_syncstate_local";
                            break;
                        case SYNCED:
                            if (any.isOwnedMap()) {
                                icon = "ic_list_map";
                            } else {
                                icon = "ic_list_bookmark";
                            }
                            break;
                        case UNSYNCED:
                            icon = "ic_list_syncstate_remote";
                    }
                    String description = any.getMap().getDescription() != null ? any.getMap().getDescription() : "N/A";
                    // Detail shows the update time, and for maps the account does not own, "; "
                    // plus the lowercased access text.
                    String detail = Formatting.fullTimeAutoYearNoSeconds(any.getUpdated());
                    if (!any.isOwnedMap()) {
                        detail += "; " + Permission.getAccessText(any.getPermissionType()).toLowerCase();
                    }
                    data.items.add(AppMenuItem.createMenuItem(MapPickerPresenter.Actions.MAP_OPEN, icon, description, detail, any.getMap().getCode(), moreActions));
                }
                dao.close();
                return data;
            }
        }, new Consumer<MapPickerData>() {
            @Override
            public void accept(MapPickerData data) {
                // The result arrives after the background work, so the view may already be gone.
                if (view != null) {
                    // The add button is set only when the start payload gave both an action and an
                    // icon.
                    if (data.addAction != null && data.addIcon != null) {
                        view.setAddButtonAction(data.addAction, data.addIcon);
                    }
                    view.refreshList(data.items);
                }
            }
        });

    }

    /**
     * Both event types trigger a full reload of the list.
     */
    private void wireEvents() {
        trackSubscription(app.getEventObserver(MapIdChangeEvent.class).subscribe(new Consumer<MapIdChangeEvent>() {
            @Override
            public void accept(MapIdChangeEvent mapIdChangeEvent) {
                loadAndDisplayMapPicker();
            }
        }));
        trackSubscription(app.getEventObserver(MapListChangedEvent.class).subscribe(new Consumer<MapListChangedEvent>() {
            @Override
            public void accept(MapListChangedEvent mapListChangedEvent) {
                loadAndDisplayMapPicker();
            }
        }));
    }

    /**
     * The constructor is private, so this factory is the only way to get a presenter and makes
     * sure the event subscriptions are wired once.
     */
    public static MapPickerPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        MapPickerPresenter presenter = new MapPickerPresenter(app, view, mainThread, logFactory.getLogger("MapPickerP"));
        presenter.wireEvents();
        return presenter;
    }

    private void syncNow() {
        // Progress is shown before the background work and cleared in the Consumer, whatever the
        // outcome.
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean success = false;
                // Try the sync up to three times before giving up
                for (int i = 0; i < 3; i++) {
                    // Each attempt opens its own DAO, sets the offline account as the acting
                    // account and takes the first element of the sync result as success; the loop
                    // stops at the first success.
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    RequestProperties.setActingAccount(dao.getOfflineAccount());
                    IAPIClientProvider clientProvider = app.getComponents().get(IAPIClientProvider.class);
                    success = clientProvider.syncAccount(dao.getOfflineAccount(), 0L).getFirst();
                    dao.close();
                    if (success) {
                        break;
                    }
                }
                return success;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (view != null) {
                    view.indicateSyncProgress(false);
                    // The list reloads after a sync even when every attempt failed.
                    loadAndDisplayMapPicker();
                }
            }
        });
    }

    /**
     * Carries the built rows and add-button values from the background call to the main-thread
     * Consumer.
     */
    static class MapPickerData {
        public List<AppMenuItem> items;
        public String addAction;
        public String addIcon;
    }

    public interface View extends BaseView {
        void setTitle(CharSequence title);

        void setAddButtonAction(String action, String icon);

        void refreshList(List<AppMenuItem> items);

        void indicateSyncProgress(boolean progressOn);
    }

    /**
     * Action names that the view sends back through dispatchAction.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String MAP_OPEN = "map/open";
        public static final String MAP_DETAILS = "map:details";
        public static final String LIST_REFRESH = "list:refresh";
        public static final String SYNC = "list:sync";
    }

}
