/*
 * Drives a track detail screen. A "start" action loads one track by code on a background thread,
 * then shows its title, share location and update time, and sets the menu mask. Track visibility
 * is stored as a JSON array of track codes in a setting. That array decides whether show or hide
 * is offered, and show/hide actions toggle it and mark the screen dirty so that finishing reports
 * the change. Center and export on an unsynced track first run maybeSyncNow, which pushes or syncs
 * the track in the background and replays the action once the track is synced.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.AppMenuItem;

public class TrackDetailsPresenter extends BasePresenter<TrackDetailsPresenter.View> {

  /**
   * Bit flags that updateMenuActions ORs into the mask given to the view; for a visible track the
   * mask is 1 | 4 | 8 = 13.
   */
  public static final int ACTIONS_OPEN = 1;
  public static final int ACTIONS_SHOW = 2;
  public static final int ACTIONS_HIDE = 4;
  public static final int ACTIONS_SHARE = 8;

  /**
   * The setting under this key holds a JSON array of the codes of tracks marked visible.
   */
  private static final String VISIBLE_TRACKS_KEY = "visible_tracks";

  public static class Actions extends BasePresenter.Actions {
    public static final String CENTER = "track/center";
    public static final String SHOW = "track/show";
    public static final String HIDE = "track/hide";
    public static final String SHARE = "track/share";
    public static final String EXPORT_SAVE = "track/export/save";
    public static final String EXPORT_FINISH = "track/export/finish";
  }

  private static final String FMT_LINK = "URL";
  private static final String FMT_GPX = "GPX";
  private static final String FMT_KML = "KML";
  private static final String FMT_JSON = "GeoJSON";

  private static final int SYNC_RETRY_MAX = 3;

  private final UserTrackService service;

  private UserTrack track;
  /**
   * Set when the loaded track is pending. While it is set, the location reads "Unsynced" instead
   * of a link.
   */
  private boolean isLocalOnly = false;

  /**
   * Set by show/hide so that "finish" sends the dirty result.
   */
  private boolean dirty = false;

  private TrackDetailsPresenter(MobileApp app, View view, Scheduler scheduler, ILogger log) {
    super(app, view, scheduler, log);
    service = app.getComponents().get(UserTrackService.class);
  }

  @Override
  public void dispatchAction(String action, String payloadJson, int count) {
    switch (action) {
      case "start":
        loadDetail(unpackJsonString(payloadJson));
        break;
      case Actions.CENTER:
        // maybeSyncNow returns false only for an already synced track. Otherwise it syncs in the
        // background and later replays CENTER, so finish runs here only for a synced track.
        if (!maybeSyncNow(action, "")) {
          view.finish("tracklist/center", "\"" + track.getCode() + "\"");
        }
        break;
      case Actions.SHARE:
        configureExport();
        break;
      case Actions.SHOW:
      case Actions.HIDE:
        dirty = true;
        toggleVisibility();
        updateMenuActions();
        break;
      case Actions.EXPORT_SAVE:
        String fmt = unpackJsonString(payloadJson);
        // && binds tighter than ||. A link for a track that is not local-only saves at once. Any
        // other case saves only when maybeSyncNow reports the track already synced; for example,
        // GPX on a pending track starts a sync and returns without saving here.
        if (!isLocalOnly && fmt.equals(FMT_LINK) || !maybeSyncNow(action, payloadJson)) {
          saveExport(unpackJsonString(payloadJson));
        }
        break;
      case Actions.EXPORT_FINISH:
        renderTrackDetail();
        break;
      case "finish":
        if (dirty) {
          view.finish("tracklist/visible/dirty", "");
        } else {
          view.finish();
        }
        break;
      default:
        super.dispatchAction(action, payloadJson, count);
    }
  }

  private void loadDetail(final String trackCode) {
    onBackgroundThread(new Callable<UserTrack>() {
      @Override
      public UserTrack call() {
        // The DAO is opened and closed around the lookup on the background thread.
        app.getDAO().open();
        final UserTrack track = service.get(trackCode);
        app.getDAO().close();

        return track;
      }
    }, new Consumer<UserTrack>() {
      @Override
      public void accept(UserTrack track) {
        TrackDetailsPresenter.this.track = track;
        // This only ever sets the flag; a non-pending track leaves it at its previous value.
        if (TrackDetailsPresenter.this.track.getState() == AccountObject.State.PENDING) {
          isLocalOnly = true;
        }
        renderTrackDetail();
      }
    });
  }

  private void renderTrackDetail() {
    // Returns quietly when no track has been loaded yet, for example when EXPORT_FINISH is
    // dispatched before loadDetail delivers.
    if (track == null) {
      return;
    }

    view.setTrackText(track.getTitle());
    view.setLocation(isLocalOnly ? "Unsynced" : RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());
    view.setTimes(track.getUpdated());

    updateMenuActions();
  }

  private void updateMenuActions() {
    // Open and share are always offered; hide replaces show when the track's code is in the
    // visible list.
    view.updateMenuActions(ACTIONS_OPEN | (isVisible() ? ACTIONS_HIDE : ACTIONS_SHOW) | ACTIONS_SHARE);
  }

  private boolean isVisible() {
    ICommonDAO dao = app.getComponents().get(ICommonDAO.class);
    dao.open();
    // A missing setting defaults to an empty array, so no track counts as visible.
    IJSONArray visible = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
    dao.close();

    for (int i = 0; i < visible.size(); i++) {
      if (visible.getString(i).equals(track.getCode())) {
        return true;
      }
    }
    return false;
  }

  private void toggleVisibility() {
    ICommonDAO dao = app.getComponents().get(ICommonDAO.class);
    dao.open();
    IJSONArray visible = RuntimeProperties.getJSONProvider().getJSONArray(dao.getSetting(VISIBLE_TRACKS_KEY, "[]"));
    // Removes the first matching code, saves and closes the DAO before returning, so the add path
    // below never runs for a track that was present.
    for (int i = 0; i < visible.size(); i++) {
      if (visible.getString(i).equals(track.getCode())) {
        visible.remove(i);
        dao.putSetting(VISIBLE_TRACKS_KEY, visible.toString());
        dao.close();
        return;
      }
    }

    // Reached only when the code was absent, so this path never adds a duplicate.
    visible.add(track.getCode());
    dao.putSetting(VISIBLE_TRACKS_KEY, visible.toString());
    dao.close();
  }

  private void configureExport() {
    List<AppMenuItem> typeList = new ArrayList<>();
    // Each menu item dispatches EXPORT_SAVE with its format string as the payload.
    typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Share Link", FMT_LINK));
    typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export GPX", FMT_GPX));
    typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export KML", FMT_KML));
    typeList.add(AppMenuItem.createMenuItem(Actions.EXPORT_SAVE, "Export GeoJSON", FMT_JSON));
    view.showListPickerDialog("Export Type", typeList);
  }

  private void saveExport(String exportFormat) {
    if (exportFormat.equals(FMT_LINK)) {
      sendLink();
      return;
    }

    // Wraps the one track's GeoJSON, built with the argument true, in an object with a "features"
    // array. The handler turns that object into a file in the chosen format, using the GPX
    // provider.
    final IJSONObject features = RuntimeProperties.getJSONProvider().getJSONObject();
    features.put("features", RuntimeProperties.getJSONProvider().getJSONArray());
    features.getJSONArray("features").add(track.toGeoJSON(true));
    GPXProvider gpxProvider = app.getComponents().get(GPXProvider.class);

    CollaborativeMapHandler.ExportFile export = CollaborativeMapHandler.handleExportRequest(exportFormat, "track-export", features, gpxProvider);
    view.saveExport(export);
  }

  private void sendLink() {
    // Uses the same server and "/t/" path as the location shown in renderTrackDetail.
    view.launchSharing(track.getTitle(), RuntimeProperties.getUpstreamServer() + "/t/" + track.getCode());
  }

  private boolean maybeSyncNow(final String action, final String payloadJson) {
    // A synced track needs no work, so false tells the caller to go ahead at once.
    if (track!=null && track.getState() == AccountObject.State.SYNCED) {
      return false;
    }

    onBackgroundThread(new Callable<UserTrack>() {
      @Override
      public UserTrack call() throws Exception {
        // Checked inside the callable so a missing track fails on the background thread rather
        // than through a null dereference.
        if (track == null) {
          throw new Exception("Track is uninitialized");
        }

        ICommonDAO dao = app.getDAO();
        dao.open();

        UserAccount account = dao.getOfflineAccount();
        // Makes the offline account the acting account before any API call is made.
        RequestProperties.setActingAccount(account);

        IAPIClientProvider clientProvider = app.getComponents().get(IAPIClientProvider.class);

        // Reloads the stored copy so the push-or-sync choice uses the persisted state, not the
        // in-memory track.
        UserTrack returnTrack = dao.getAccountObject(UserTrack.class, track.getCode());
        if (returnTrack == null) {
          throw new Exception("Track is uninitialized");
        }

        // A pending track is pushed, and the remote result replaces the stored copy when it is
        // non-null. Otherwise the in-memory track is synced and get() blocks until that finishes,
        // and the stored copy is returned.
        if (returnTrack.getState() == AccountObject.State.PENDING) {
          UserTrack remote = (UserTrack) clientProvider.pushPendingAccountObject(account, track, service);
          if (remote != null) returnTrack = remote;
        } else {
          clientProvider.syncAccountObject(track).get();
        }

        dao.close();
        return returnTrack;
      }
    }, new Consumer<UserTrack>() {
      @Override
      public void accept(UserTrack returnedTrack) {
        // isLocalOnly is recomputed only when the returned code differs from the current one, for
        // example when a push yields a track under a new code.
        if (!track.getCode().equals(returnedTrack.getCode())) {
          isLocalOnly = returnedTrack.getState() == AccountObject.State.PENDING;
        }
        track = returnedTrack;

        renderTrackDetail();

        // The action is replayed only after a successful sync. The track is then synced, so the
        // replay's own maybeSyncNow returns false and the action runs instead of starting another
        // sync.
        if (track.getState() != AccountObject.State.SYNCED) {
          view.showAlert("Unable to sync track.");
        } else if (action != null) {
          dispatchAction(action, payloadJson, 0);
        }
      }
    });
    // True tells the caller the action was deferred until the sync completes.
    return true;
  }

  /**
   * Callbacks the presenter uses to render details, set the menu mask, share a link and save
   * export files.
   */
  public interface View extends BaseView {
    void updateMenuActions(int actionsMask);
    void launchSharing(String title, String link);
    void showListPickerDialog(String title, List<AppMenuItem> typeList);
    void saveExport(CollaborativeMapHandler.ExportFile exportFile);

    void setTrackText(String trackText);
    void setTimes(Long timeTxt);
    void setLocation(String trackedBy);
  }

  /**
   * The only way to build the presenter, because the constructor is private; it names the logger
   * "TrackDetailsP".
   */
  public static TrackDetailsPresenter create(MobileApp app, View view, Scheduler scheduler, ILogFactory log) {
    return new TrackDetailsPresenter(app, view, scheduler, log.getLogger("TrackDetailsP"));
  }
}
