/*
 * Drives a screen that lists one account's tracks, lets the user mark tracks visible on the map,
 * syncs the account, and exports or shares selected tracks. The set of visible tracks is a JSON
 * array of track codes kept in a stored setting; every toggle reads it, edits it and writes it
 * back. dispatchAction routes each action string from the view, and most paths end in
 * loadAndDisplayPicker, which rebuilds the menu list on a background thread and hands it to the
 * view. The "start" action must come first because it sets listDetail, which later list loads
 * read. Export actions share state across calls: EXPORT or SHARE fills selectedExports, and
 * EXPORT_SAVE uses that set with the format it receives.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class TrackPickerPresenter extends BasePresenter<TrackPickerPresenter.View> {
    private static final String FMT_GPX = "GPX";
    private static final String FMT_KML = "KML";
    private static final String FMT_JSON = "GeoJSON";
    private static final String FMT_LINK = "URL";

    private static final String VISIBLE_TRACKS_KEY = "visible_tracks";
    private final UserTrackService service;

    /**
     * Set whenever the stored visible-track setting actually changes, and never cleared here; on
     * "finish" it decides whether the caller is told that visibility was updated.
     */
    private boolean dirty = false;
    /**
     * Codes picked for export or sharing; null until EXPORT or SHARE runs, and set back to null by
     * EXPORT_FINISH.
     */
    private HashSet<String> selectedExports = null;
    /**
     * Either a file format name picked in the export dialog or FMT_LINK for sharing;
     * saveExport(Map) branches on it.
     */
    private String exportFormat;
    /**
     * Replaced on each list load with the stored setting, after any pending update has been
     * applied.
     */
    private IJSONArray visibleIds;
    /**
     * Parsed from the "start" payload; its "title" becomes the screen title and its "id" selects
     * the account whose tracks are listed.
     */
    private IJSONObject listDetail;

    /**
     * Action strings that this presenter handles; others fall through to BasePresenter.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String SYNC = "tracklist/sync";
        public static final String TRACK_DETAILS = "tracklist/details";
        public static final String SHOW = "tracklist/show";
        public static final String HIDE = "tracklist/hide";
        public static final String TOGGLE_TRACK = "tracklist/toggle";
        public static final String CENTER_TRACK = "tracklist/center";
        public static final String SHARE = "tracklist/share";
        public static final String EXPORT = "tracklist/export";
        public static final String EXPORT_FINISH = "tracklist/export/finish";
        public static final String EXPORT_SAVE = "tracklist/export/save";
        public static final String RESUME_DIRTY = "tracklist/visible/dirty";
    }

    /**
     * Private so that instances come from create, which supplies the named logger.
     */
    private TrackPickerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
        this.service = app.getComponents().get(UserTrackService.class);
        visibleIds = RuntimeProperties.getJSONProvider().getJSONArray();
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int triggerId) {
        switch(action) {
            case "start":
                listDetail = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.setTitle(listDetail.getString("title"));
                loadAndDisplayPicker();
                break;
            case Actions.SYNC:
                syncNow();
                break;
            case Actions.TRACK_DETAILS:
                view.launch("TrackDetails", "", payloadJson);
                break;
            case Actions.SHOW:
            case Actions.HIDE:
                // SHOW and HIDE share one path; the flag says whether the listed codes are forced
                // visible or forced hidden.
                toggleTracks(payloadJson, action.equals(Actions.SHOW));
                break;
            // Sharing skips the format dialog: the format is fixed to links and the export runs at
            // once.
            case Actions.SHARE:
                getSelectedExports(payloadJson);
                exportFormat = FMT_LINK;
                saveExport();
                break;
            case Actions.EXPORT:
                getSelectedExports(payloadJson);
                configureExport();
                break;
            case Actions.EXPORT_SAVE:
                // The payload carries the format chosen from the dialog built by configureExport;
                // selectedExports must still hold the set from the prior EXPORT.
                exportFormat = unpackJsonString(payloadJson);
                saveExport();
                break;
            case Actions.EXPORT_FINISH:
                selectedExports = null;
                loadAndDisplayPicker();
                break;
            case Actions.TOGGLE_TRACK:
                // Runs on the calling thread with its own DAO session, then reloads the list so
                // the row icon changes.
                toggleTrack(unpackJsonString(payloadJson));
                loadAndDisplayPicker();
                break;
            case Actions.CENTER_TRACK:
                // Forces the track visible, never hiding it, before handing the payload to the map
                // screen.
                toggleTrack(unpackJsonString(payloadJson), true, true);
                view.finish("maps:track/center", payloadJson);
                break;
            case Actions.RESUME_DIRTY:
                // No break: execution falls into "resume" so the list also reloads.
                dirty = true;
            case "resume":
                loadAndDisplayPicker();
                break;
            case "finish":
                if (dirty) {
                    // The result carries no payload; the receiver only learns that visibility
                    // changed.
                    view.finish("maps:tracks/updated_visible", null);
                } else {
                    view.finish();
                }
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
        }
    }

    private void loadAndDisplayPicker() {
        loadAndDisplayPicker(null);
    }

    /**
     * updateTask runs inside the same background job, with the DAO open, before the setting is
     * read, so the rebuilt list already reflects its changes.
     */
    private void loadAndDisplayPicker(Consumer<SQLiteDAO> updateTask) {
        onBackgroundThread(new Callable<List<AppMenuItem>>() {
            @Override
            public List<AppMenuItem> call() throws Exception {
                List<AppMenuItem> items = new ArrayList<AppMenuItem>();
                SQLiteDAO dao = app.getDAO();
                dao.open();

                if (updateTask != null) updateTask.accept(dao);

                // Reassigns the field, so any array held before this load is no longer the one
                // used.
                visibleIds = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
                String iconName;
                List<UserTrack> listTracks = new ArrayList<UserTrack>();
                // Each listed track's code is taken out of extraVisibleIds below, so whatever
                // remains after the loop matches no track in this list.
                List<Object> extraVisibleIds = visibleIds.toList();

                // If no account matches the id, listTracks stays empty and the screen shows no
                // rows.
                UserAccount account = dao.getAccountById(listDetail.getString("id"));
                if (account != null) listTracks = new ArrayList<UserTrack>(service.getCollection(account));
                Collections.sort(listTracks, new AccountObject.UpdatedComparator("Unnamed Track"));

                for (UserTrack track : listTracks) {
                    // A row counts as visible only if its code is in the stored array; that picks
                    // the eye icon.
                    boolean visible = visibleIds.contains(track.getCode());
                    extraVisibleIds.remove(track.getCode());
                    List<AppMenuItem> moreActions = new ArrayList<AppMenuItem>();
                    moreActions.add(AppMenuItem.createMenuItem(Actions.TRACK_DETAILS, "ic_list_info", "Track Detail", track.getCode()));
                    if (visible) iconName = "ic_list_visible";
                    else iconName = "ic_list_hidden";

                    // The row's action toggles visibility, while the nested menu holds a details
                    // entry for the same code.
                    items.add(AppMenuItem.createMenuItem(Actions.TOGGLE_TRACK, iconName, track.getTitle() == null ? "N/A" : track.getTitle(), track.getCode(), moreActions));
                }

                // Drop stored visible ids that no longer match a track in this list
                if (extraVisibleIds.size() > 0) {
                    // Walks backwards so removing index i does not shift entries not yet checked.
                    // Example: stored ["a","x","b"] with tracks a and b leaves extra ["x"]; i=1 is
                    // removed and ["a","b"] is saved.
                    for (int i = visibleIds.size() - 1; i >= 0; i--) {
                        if (extraVisibleIds.contains(visibleIds.getString(i))) visibleIds.remove(i);
                    }
                    dao.putSetting(VISIBLE_TRACKS_KEY, visibleIds.toString());
                }
                dao.close();
                return items;
            }
        }, new Consumer<List<AppMenuItem>>() {
            @Override
            public void accept(List<AppMenuItem> newItems) {
                // The view can be detached before the background job ends, so the result is
                // dropped then.
                if (view != null) {
                    view.refreshList(newItems);
                }
            }
        });
    }

    /**
     * An unset setting falls back to an empty array.
     */
    private static IJSONArray getVisibleTrackIds(ICommonDAO dao) {
        return RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
    }

    /**
     * Builds GeoJSON for each stored visible track that is found and has a way; tracks still
     * UNSYNCED are collected and queued for an async sync once the DAO is closed, using the
     * offline account's id.
     */
    public static IJSONArray getVisibleTracks(ComponentMap components) {
        ICommonDAO dao = components.get(ICommonDAO.class);
        dao.open();
        IJSONArray visibleIds = getVisibleTrackIds(dao);
        String accountId = dao.getOfflineAccount().getId();
        UserTrackService service = components.get(UserTrackService.class);
        IAPIClientProvider apiClientProvider = components.get(IAPIClientProvider.class);
        IJSONArray visibleObjects = RuntimeProperties.getJSONProvider().getJSONArray();
        ArrayList<AccountObject> tracksToSync = new ArrayList<AccountObject>();

        for (int i = 0; i < visibleIds.size(); i++) {
            UserTrack track = service.get(visibleIds.getString(i));
            if (track != null) {
                if (track.getState() == AccountObject.State.UNSYNCED) {
                    tracksToSync.add(track);
                    track = service.get(visibleIds.getString(i));
                }
                if (track.getWay() != null) {
                    visibleObjects.add(track.toGeoJSON(true));
                }
            }
        }

        dao.close();

        apiClientProvider.syncAccountObjectsAsync(tracksToSync, accountId);

        return visibleObjects;
    }

    /**
     * Writing null clears the stored list of visible tracks.
     */
    public static void clearVisibleTracks(SQLiteDAO dao) {
        dao.putSetting(VISIBLE_TRACKS_KEY, null);
    }

    /**
     * Parses the codes on the calling thread, then applies them with force set inside the
     * background reload, so SHOW only adds and HIDE only removes, whatever the current state.
     */
    private void toggleTracks(final String payloadJson, final boolean visible) {
        IJSONArray itemsJson = RuntimeProperties.getJSONProvider().getJSONArray(payloadJson);
        final List<String> codes = new ArrayList<String>();

        for (int i = 0; i < itemsJson.size(); i++) {
            codes.add(itemsJson.getString(i));
        }

        loadAndDisplayPicker(new Consumer<SQLiteDAO>() { @Override public void accept(SQLiteDAO dao) {
            for (String code : codes) toggleTrack(dao, code, true, visible);
        }});
    }

    private void toggleTrack(String code) {
        toggleTrack(code, false, false);
    }

    /**
     * Opens and closes a DAO session around one toggle for callers outside a background job.
     */
    private void toggleTrack(String code, boolean force, boolean visible) {
        ICommonDAO dao = app.getComponents().get(ICommonDAO.class);
        dao.open();
        toggleTrack(dao, code, force, visible);
        dao.close();
    }

    /**
     * Without force the code flips: present is removed, absent is added. With force, a code
     * already in the wanted state is left alone. Example: ids ["a"], code "a", force and visible
     * returns at once; code "b", force and hidden returns at the end. dirty is set only when the
     * setting is rewritten.
     */
    private void toggleTrack(ICommonDAO dao, String code, boolean force, boolean visible) {
        IJSONArray ids = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
        for (int i = 0; i < ids.size(); i++) {
            if (ids.getString(i).equals(code)) {
                if (force && visible) return;
                dirty = true;
                ids.remove(i);
                dao.putSetting(VISIBLE_TRACKS_KEY, ids.toString());
                return;
            }
        }
        if (force && !visible) return;
        dirty = true;
        ids.add(code);
        dao.putSetting(VISIBLE_TRACKS_KEY, ids.toString());
    }

    /**
     * The payload is a JSON array of codes; the set drops duplicates. Syncing starts right away so
     * tracks may be synced by the time a format is chosen.
     */
    private void getSelectedExports(String payloadJson) {
        IJSONArray itemsJson = RuntimeProperties.getJSONProvider().getJSONArray(payloadJson);
        selectedExports = new HashSet<String>();
        for (int i = 0; i < itemsJson.size(); i++) {
            selectedExports.add(itemsJson.getString(i));
        }
        maybeSyncExportTargets();
    }

    private void configureExport() {
        // Nothing selected: prints a message and shows no dialog.
        if (selectedExports.size() == 0) {
            System.out.println("Invalid export configuration");
            return;
        }
        ArrayList<AppMenuItem> typeList = new ArrayList<AppMenuItem>();
        // Each entry sends EXPORT_SAVE; the format names double as icon and label.
        typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_GPX, FMT_GPX));
        typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_KML, FMT_KML));
        typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, FMT_JSON, FMT_JSON));
        view.showListPickerDialog("Export Type", typeList);
    }

    // Syncs every selected stored track that is not yet synced
    private void maybeSyncExportTargets() {
        ComponentMap components = app.getComponents();
        ICommonDAO dao = components.get(ICommonDAO.class);
        dao.open();
        // The acting account is set before any sync request is made.
        RequestProperties.setActingAccount(dao.getOfflineAccount());
        ArrayList<AccountObject> tracksToSync = new ArrayList<AccountObject>();
        for (String trackCode : selectedExports) {
            UserTrack track = components.get(UserTrackService.class).get(trackCode);
            if (track != null && track.getState() != AccountObject.State.SYNCED) tracksToSync.add(track);
        }
        // The early return still closes the DAO it opened.
        if (tracksToSync.size() == 0) {
            dao.close();
            return;
        }
        IAPIClientProvider apiClientProvider = components.get(IAPIClientProvider.class);
        // The sync is async, so this returns before it finishes; saveExport later checks each
        // track's state again.
        apiClientProvider.syncAccountObjectsAsync(tracksToSync, dao.getOfflineAccount().getId());
        dao.close();
    }

    /**
     * Loads the selected tracks in the background; a code with no stored track maps to null, which
     * the second stage reports.
     */
    private void saveExport() {
        onBackgroundThread(new Callable<Map<String, UserTrack>>() {
            public Map<String, UserTrack> call() throws Exception {
                Map<String, UserTrack> result = new HashMap<String, UserTrack>();
                app.getDAO().open();
                for (String exportCode : selectedExports) {
                    result.put(exportCode, service.get(exportCode));
                }
                app.getDAO().close();
                return result;
            }
        }, new Consumer<Map<String, UserTrack>>() {
            public void accept(Map<String,UserTrack> tracks) throws Exception {
                saveExport(tracks);
            }
        });
    }

    /**
     * Stops at the first track it cannot export and alerts the view, so nothing is shared or saved
     * then. Link sharing works for any found track; file formats need every track SYNCED.
     */
    private void saveExport(Map<String, UserTrack> tracks) {
        ArrayList<String> linksToShare = new ArrayList<String>();
        IJSONArray exportTracks = RuntimeProperties.getJSONProvider().getJSONArray();

        for (String exportCode : tracks.keySet()) {
            UserTrack track = tracks.get(exportCode);
            if (track == null) {
                view.alertSyncFailure(exportCode);
                return;
            }
            if (exportFormat.equals(FMT_LINK)) {
                // Example: a track with code "abc" becomes the upstream server address followed by
                // "/t/abc".
                linksToShare.add(RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());
            } else if (track.getState() != AccountObject.State.SYNCED) {
                view.alertSyncFailure(track.getTitle());
                return;
            } else {
                // Uses a fresh lookup through the service, not the map entry, to build the
                // feature.
                exportTracks.add(service.get(exportCode).toGeoJSON(true));
            }
        }

        if (exportFormat.equals(FMT_LINK)) {
            view.shareLink("Tracks", StringUtils.join(linksToShare, "\n"));
            return;
        }

        IJSONObject features = RuntimeProperties.getJSONProvider().getJSONObject();
        // The selected tracks are wrapped as a feature collection under "features" for the export
        // handler, which also gets the GPX provider.
        features.put("features", exportTracks);
        GPXProvider gpxProvider = app.getComponents().get(GPXProvider.class);

        CollaborativeMapHandler.ExportFile export = CollaborativeMapHandler.handleExportRequest(exportFormat, "Tracks", features, gpxProvider);
        view.saveExport(export);
    }

    /**
     * The progress indicator turns on at once on the calling thread and off again only in the
     * result callback.
     */
    private void syncNow() {
        view.indicateSyncProgress(true);
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean success = false;
                // Up to three attempts, each with a fresh DAO session and acting account; the
                // first success ends the loop.
                for (int i = 0; i < 3; i++) {
                    ICommonDAO dao = app.getDAO();
                    dao.open();
                    RequestProperties.setActingAccount(dao.getOfflineAccount());
                    IAPIClientProvider clientProvider = app.getComponents().get(IAPIClientProvider.class);
                    // Passes 0L as the second argument; success is the first element of the
                    // returned result.
                    success = clientProvider.syncAccount(dao.getOfflineAccount(), 0L).getFirst();
                    dao.close();
                    if (success) break;
                }

                return success;
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (view != null) {
                    // Reloads the list whether or not the sync succeeded.
                    view.indicateSyncProgress(false);
                    loadAndDisplayPicker();
                }
            }
        });
    }

    /**
     * Callbacks the presenter makes on its screen; list refreshes and sync progress are driven
     * from background results.
     */
    public interface View extends BaseView {
        void refreshList(List<AppMenuItem> items);
        void indicateSyncProgress(boolean inProgress);
        void alertSyncFailure(String title);
        void shareLink(String title, String links);
        void saveExport(CollaborativeMapHandler.ExportFile exportFile);
        void showListPickerDialog(String title, final List<AppMenuItem> items);
        void setTitle(CharSequence title);
    }

    /**
     * The only way to build the presenter; it takes its logger from the factory under a fixed tag.
     */
    public static TrackPickerPresenter create(MobileApp app, View view, Scheduler uiThread, ILogFactory logFactory) {
        return new TrackPickerPresenter(app, view, uiThread, logFactory.getLogger("TrackPickerP"));
    }
}
