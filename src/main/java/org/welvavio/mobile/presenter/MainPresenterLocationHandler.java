/*
 * Connects the location tasks held by a LocationService to a web view. Action strings from the
 * view start, stop or adjust tasks, and each task's update stream is turned into JavaScript calls
 * sent through PresenterCallback.uiDispatch. Actions that need a permission first call
 * verifyPermission, and the location:permission_granted action replays them. resume subscribes to
 * service-level GPS updates and to whichever tasks already exist. suspend drops every subscription
 * and resets the subscription guards, so the next resume subscribes again. populateAppState gives
 * the view a snapshot of sharing and navigation state so it can start without waiting for updates.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.location.LocationTask;
import org.welvavio.mobile.location.MarkerAtLocationTask;
import org.welvavio.mobile.location.NavigateTask;
import org.welvavio.mobile.location.NavigateTaskState;
import org.welvavio.mobile.location.RecordingTask;
import org.welvavio.mobile.location.RecordingTaskState;
import org.welvavio.mobile.location.ShareLocationTask;
import org.welvavio.mobile.location.ShareLocationTaskState;
import org.welvavio.mobile.location.ShowLocationTask;
import org.welvavio.mobile.location.TrackRecorder;
import org.welvavio.reactive.RxUtil;

public class MainPresenterLocationHandler {

    /**
     * Operations the handler drives on the view side. uiDispatch takes a JavaScript expression.
     * verifyPermission returns true when the action may run now; when it returns false,
     * handleAction does not run the action.
     */
    public interface PresenterCallback {
        public void uiDispatch(String script);
        public void showAlert(String msg);
        public void showGettingLocation();
        public void hideGettingLocation();
        public void keepScreenOn(boolean print);
        public void recoverTrackDone();
        public boolean verifyPermission(int checkFor, String pendingAction);
    }

    /**
     * SQLiteDAO setting that holds the last sharing payload with its recipients removed;
     * getInitialSharingState reads it back.
     */
    private static final String LOCATION_SHARING_SETTINGS_KEY = "location_sharing_defaults";

    // Ids passed to verifyPermission when an action needs a system-level permission. The
    // location:permission_granted action comes back with the id and the original payload, and the
    // action is then run again.
    private static final int PERMISSION_CHECK_CREATE_MARKER = 5;
    private static final int PERMISSION_CHECK_FOLLOW = 2;
    private static final int PERMISSION_CHECK_NAVIGATE = 4;
    private static final int PERMISSION_CHECK_RECORDING_START = 3;
    /**
     * These values must stay distinct because each is a case label in the
     * location:permission_granted switch, and duplicate labels would not compile.
     */
    private static final int PERMISSION_CHECK_SHARING = 6;

    private final ComponentMap components;
    private final LocationService locationService;
    private final PresenterCallback callback;

    /**
     * Holds every subscription made while in the foreground. suspend calls clear(), which disposes
     * them but leaves the container usable for the next resume.
     */
    private final CompositeDisposable foregroundSubscriptions = new CompositeDisposable();

    /**
     * Guards against subscribing twice. The recording guard is a plain flag, reset by
     * recording/stop and suspend. The other two keep the task instance, so a newly created task is
     * still picked up.
     */
    private boolean subscribedToRecording = false;
    private ShowLocationTask subscribedToLocation = null;
    private MarkerAtLocationTask subscribedToMarker = null;

    private final Scheduler mainThread;
    private final ILogger log;

    /**
     * Only stores its collaborators; no subscriptions exist until resume or an action creates
     * them.
     */
    MainPresenterLocationHandler(LocationService service, PresenterCallback callback, ComponentMap components, Scheduler mainThread, ILogger log) {
        this.locationService = service;
        this.callback = callback;
        this.components = components;
        this.mainThread = mainThread;
        this.log = log;
    }

    /**
     * One-shot flow: the first Running update opens the create-marker dialog with that location,
     * then finishes the task. Searching updates show the getting-location indicator. On completion
     * the indicator is hidden only if this task is still the current one, so an older task
     * finishing late cannot hide the indicator of a newer task.
     */
    private void subscribeToCreateMarker() {
        MarkerAtLocationTask markerTask = locationService.getTask(MarkerAtLocationTask.class);
        if (markerTask == null || subscribedToMarker == markerTask) return;
        this.subscribedToMarker = markerTask;

        foregroundSubscriptions.add(markerTask.getUpdates().observeOn(mainThread).subscribe(update -> {
            if (update.status == LocationTask.Status.Running) {
                callback.uiDispatch("window.appInterface && appInterface.startCreateMarkerDialog(" + update.location.toJsonString() + ")");
                markerTask.finish();
            } else if (update.status == LocationTask.Status.Searching) {
                callback.showGettingLocation();
                callback.uiDispatch("window.appInterface && appInterface.gpsSearching();");
            }
        }, x -> {
            if (x instanceof Exception) throw (Exception) x;
        }, () -> {
            if (this.subscribedToMarker == markerTask) {
                this.subscribedToMarker = null;
                callback.hideGettingLocation();
            }
        }));
    }

    /**
     * Keeps the view's follow display in step with the ShowLocationTask. When there is no task,
     * followTaskStop is sent, so every caller of this method also refreshes the stopped state.
     * keepScreenOn follows the task's continuous flag on each update and is turned off on
     * completion.
     */
    private void subscribeToShowLocation() {
        ShowLocationTask locationTask = locationService.getTask(ShowLocationTask.class);
        if (locationTask == null || subscribedToLocation == locationTask) {
            if (locationTask == null) {
                callback.uiDispatch("window.appInterface && appInterface.followTaskStop()");
            }
            return;
        }
        this.subscribedToLocation = locationTask;

        foregroundSubscriptions.add(locationTask.getUpdates().observeOn(mainThread).subscribe(update -> {
            callback.keepScreenOn(locationTask.getContinuous());
            if (update.status == LocationTask.Status.Running) {
                // Missing values are written as the JavaScript word undefined, so the view
                // receives an undefined argument rather than a null or a string.
                String heading = update.heading == null ? "undefined" : "" + update.heading;
                String location = update.location == null ? "undefined" : update.location.toJsonString();
                String accuracy = update.location == null ? "undefined" : "" + update.location.accuracy;
                // Argument order is continuous, restarted, quoted freshness, location JSON,
                // accuracy, heading; for example, with no location and no heading the last three
                // arguments are all undefined.
                callback.uiDispatch("window.appInterface && appInterface.followTaskUpdate(" + update.continuous + "," + update.restarted + ",'" + update.freshness + "'," + location + "," + accuracy + "," + heading + ")");
            } else if (update.status == LocationTask.Status.Searching) {
                // While searching, freshness is 'pending' and location and accuracy are undefined,
                // but a heading already known is still passed on.
                String heading = update.heading != null ? "" + update.heading : "undefined";
                callback.uiDispatch("window.appInterface && appInterface.followTaskUpdate(" + update.continuous + "," + update.restarted + ",'pending', undefined, undefined, " + heading + ")");
                callback.uiDispatch("window.appInterface && appInterface.gpsSearching();");
            }
        }, x -> {
            if (x instanceof Exception) throw (Exception) x;
        }, () -> {
            if (this.subscribedToLocation == locationTask) {
                this.subscribedToLocation = null;
                callback.keepScreenOn(false);
                callback.uiDispatch("window.appInterface && appInterface.followTaskStop()");
            }
        }));
    }

    /**
     * UPDATE sends the whole route with its title and length, and PROGRESS sends the remaining
     * point count and only the new points. An arriving flag feeds back into handleAction, and
     * completion tells the view that navigation stopped. There is no instance guard here, unlike
     * the marker and follow subscriptions.
     */
    private void subscribeToNavigation() {
        NavigateTask task = locationService.getTask(NavigateTask.class);
        if (task != null) {
            foregroundSubscriptions.add(task.getUpdates().observeOn(mainThread).subscribe(update -> {

                if (update.type == NavigateTaskState.UpdateType.UPDATE) {
                    callback.uiDispatch("window.appInterface && appInterface.navigationUpdate(" + jsStringLiteral(update.title) + ", " + coordsToJsonString(update.route) + ", " + update.length + ")");
                } else if (update.type == NavigateTaskState.UpdateType.PROGRESS) {
                    callback.uiDispatch("window.appInterface && appInterface.navigationProgress(" + update.pointsRemaining + "," + coordsToJsonString(update.newPoints) + "," + update.length + ")");
                }
                // arriving is a boxed Boolean; the null check avoids an unboxing exception.
                if (update.arriving != null && update.arriving) {
                    // navigation/arrived returns at once when no NavigateTask exists, so a
                    // repeated arriving flag after the task is gone does nothing.
                    handleAction("navigation/arrived", null);
                }
            }, x -> {
                if (x instanceof Exception) throw (Exception) x;
            }, () -> {
                callback.uiDispatch("window.appInterface && appInterface.navigationStopped()");
            }));

        }
        // Ends with a follow subscription, or a followTaskStop dispatch when there is no
        // show-location task, so the follow display matches the current state.
        this.subscribeToShowLocation();
    }

    /**
     * Pushes the task's current state right after subscribing so the view shows the recording
     * without waiting for its next update.
     */
    private void subscribeToRecordingTask() {
        RecordingTask task = locationService.getTask(RecordingTask.class);
        if (task != null && !this.subscribedToRecording) {
            log.i("Found location recording task. Subscribing to it");
            this.subscribedToRecording = true;

            foregroundSubscriptions.add(task.getUpdates().observeOn(mainThread).subscribe(this::sendRecordingStateToView));

            RecordingTaskState s = task.getState();
            if (s != null) {
                sendRecordingStateToView(s);
            }
        }
        this.subscribeToShowLocation();
    }

    /**
     * A null state is ignored. Name and color are escaped as JavaScript string literals, and
     * recipients go out as a JSON array.
     */
    private void dispatchSharingStarted(ShareLocationTaskState state) {
        if(state == null) {
            return;
        }
        IJSONArray recipientJson = RuntimeProperties.getJSONProvider().getJSONArray();
        for(int i = 0; i < state.recipients.length; i++) {
            recipientJson.add(state.recipients[i]);
        }
        callback.uiDispatch("window.appInterface && appInterface.sharingStarted(" + jsStringLiteral(state.name) + ", " + jsStringLiteral(state.color) + ", " + recipientJson.toString() + ")");
    }

    private static String jsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append("'");
        return sb.toString();
    }
    /**
     * Each state update re-sends sharingStarted, completion sends sharingStopped, and the current
     * state is sent at once so the view doesn't wait.
     */
    private void subscribeToSharingTask() {
        ShareLocationTask task = locationService.getTask(ShareLocationTask.class);
        if (task != null) {
            foregroundSubscriptions.add(task.getUpdates().observeOn(mainThread).subscribe(state -> dispatchSharingStarted(state), x -> {
                if (x instanceof Exception) throw (Exception) x;
            }, () -> callback.uiDispatch("window.appInterface && appInterface.sharingStopped()")));
            ShareLocationTaskState s = task.getState();
            dispatchSharingStarted(s);

        }
        this.subscribeToShowLocation();

    }

    /**
     * Entry point for view actions. The payload is parsed before the switch, and action strings
     * with no matching case do nothing. Some cases call handleAction again with another action,
     * with a null payload, or with a payload saved at permission time.
     */
    void handleAction(String action, String payload) {
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(payload);
        switch(action) {
            case "location/follow-location":
                if (callback.verifyPermission(PERMISSION_CHECK_FOLLOW, payload)) {
                    // continuous defaults to false when the payload lacks it.
                    handleToggleFollow(json.getBoolean("continuous", false));
                }
                break;
            case "location/cancel-search":
                // Finishing the marker task is also how an in-progress search is cancelled.
                MarkerAtLocationTask markerTask = locationService.getTask(MarkerAtLocationTask.class);
                if (markerTask != null) {
                    markerTask.finish();
                }
                break;
            case "location/follow-location/stop":
                handleStopFollow();
                break;
            case "location/create-marker":
                if (callback.verifyPermission(PERMISSION_CHECK_CREATE_MARKER, payload)) {
                    // The task must be started before subscribing, because the subscribe method
                    // finds the task through getTask and would find nothing otherwise.
                    this.locationService.startMarkerAtLocation();
                    this.subscribeToCreateMarker();
                }
                break;
            case "recording/change":
                if (callback.verifyPermission(PERMISSION_CHECK_RECORDING_START, payload)) {
                    json = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    String mapCode = json.getString("map");
                    String trackName = json.getString("name");
                    String color = json.getString("color");
                    boolean showGPS = json.getBoolean("show", false);

                    // Same order as for markers: start the recording first so
                    // subscribeToRecordingTask can find the task.
                    this.locationService.startRecording(mapCode, trackName, color, showGPS);
                    this.subscribeToRecordingTask();
                }
                break;
            case "recording/recover/continue":
                if (callback.verifyPermission(PERMISSION_CHECK_RECORDING_START, payload)) {
                    // The recovered recorder is loaded on the io scheduler. Then, on mainThread,
                    // the view is updated, recording restarts from that recorder, and the handler
                    // subscribes before signalling recoverTrackDone.
                    RxUtil.DoAsync(foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), mainThread,
                            () -> TrackRecorder.getRecoveryRecorder(components),
                            recorder -> {
                                // Shown with no heading and no track yet; the subscription's first
                                // state fills these in.
                                updateRecordingUI(recorder.getName(), recorder.getColor(), recorder.getMapCode(), true, null, null);
                                locationService.startRecording(recorder, true);
                                subscribeToRecordingTask();
                                callback.recoverTrackDone();
                            });
                } else {
                    // recoverTrackDone is also called when permission is not granted now.
                    callback.recoverTrackDone();
                }

                break;
            case "recording/recover/save":
                // Only completion matters here, so the supplier returns a placeholder object once
                // the save finishes.
                RxUtil.DoAsync(foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), mainThread,
                        () -> {
                            TrackRecorder.saveRecoveredTrack(components);
                            return new Object();
                        },
                        done -> {
                            callback.recoverTrackDone();
                        });
                break;
            case "recording/recover/discard":
                // Same pattern as saving: the discard runs on the io scheduler and the callback
                // only signals completion.
                RxUtil.DoAsync(foregroundSubscriptions, components.get(MetricReporting.class), Schedulers.io(), mainThread,
                        () -> {
                            TrackRecorder.discardRecoveredTrack(components);
                            return new Object();
                        },
                        done -> {
                            callback.recoverTrackDone();
                        });
                break;
            case "recording/stop":
                boolean save = RuntimeProperties.getJSONProvider().getJSONObject(payload).getBoolean("save");
                System.out.println("recording end: " + save);
                RecordingTask recordingTask = locationService.getTask(RecordingTask.class);
                if (recordingTask != null) {
                    recordingTask.finish(save);
                    // Resetting the flag lets the next recording/change subscribe to the new task.
                    subscribedToRecording = false;
                }
                // Sent even when no recording task existed, so the view always leaves recording
                // mode.
                callback.uiDispatch("window.appInterface && appInterface.recordingStopped()");
                break;
            case "navigation/start":
                // The compass check comes before the permission check, so devices without a
                // compass never get a permission request for navigation.
                if (!locationService.hasCompass()) {
                    callback.showAlert("Unable to navigate on devices without compasses");
                } else {
                    if (callback.verifyPermission(PERMISSION_CHECK_NAVIGATE, payload)) {
                        // reverse defaults to false when the payload lacks it.
                        this.locationService.startNavigation(json.getJSONObject("target"), json.getBoolean("reverse", false));
                        this.subscribeToNavigation();
                    }
                }
                break;
            case "navigation/arrived":
                if(locationService.getTask(NavigateTask.class) == null) {
                    return;
                }
                // Stops the task before showing the arrival alert.
                handleAction("navigation/stop", null);
                callback.showAlert("You have arrived. Navigation will stop");
                break;
            case "navigation/stop":
                NavigateTask navigateTask = locationService.getTask(NavigateTask.class);
                if (navigateTask != null) {
                    navigateTask.finish();
                }
                break;
            case "location-sharing/start":
                if (callback.verifyPermission(PERMISSION_CHECK_SHARING, payload)) {
                    // The payload minus its recipients is saved as the sharing defaults before
                    // sharing starts, so the next getInitialSharingState returns these values. For
                    // example {"name":"A","color":"#00f","recipients":[]} is stored as
                    // {"name":"A","color":"#00f"}.
                    SQLiteDAO dao = components.get(SQLiteDAO.class);
                    dao.open();
                    json = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    IJSONArray recipientsJson = json.getJSONArray("recipients");
                    json.remove("recipients");
                    dao.putSetting(LOCATION_SHARING_SETTINGS_KEY, json.toString());

                    String[] recipients = new String[recipientsJson.size()];
                    for(int i = 0; i < recipients.length; i++) {
                        recipients[i] = recipientsJson.getString(i);
                    }
                    // An empty recipient list turns a start request into a stop of any active
                    // share.
                    if (recipients.length > 0) {
                        locationService.startSharing(json.getString("name"), json.getString("color"), recipients);
                        this.subscribeToSharingTask();
                    } else {
                        handleAction("location-sharing/stop", null);
                    }
                }
                break;
            case "location-sharing/stop":
                ShareLocationTask task = locationService.getTask(ShareLocationTask.class);
                if (task != null) {
                    task.finish();
                }
                break;
            case "location:permission_granted":
                json = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                // The permission id picks which action to replay, using the payload string stored
                // under "payload". Ids without a case are ignored.
                switch (json.getInteger("id")) {
                    case MainPresenterLocationHandler.PERMISSION_CHECK_FOLLOW:
                        this.handleAction("location/follow-location", json.getString("payload"));
                        break;
                    case MainPresenterLocationHandler.PERMISSION_CHECK_CREATE_MARKER:
                        this.handleAction("location/create-marker", json.getString("payload"));
                        break;
                    case MainPresenterLocationHandler.PERMISSION_CHECK_RECORDING_START:
                        this.handleAction("recording/change", json.getString("payload"));
                        break;
                    case MainPresenterLocationHandler.PERMISSION_CHECK_NAVIGATE:
                        this.handleAction("navigation/start", json.getString("payload"));
                        break;
                    case MainPresenterLocationHandler.PERMISSION_CHECK_SHARING:
                        this.handleAction("location-sharing/start", json.getString("payload"));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a JSON array of [longitude, latitude, optional third value, optional fourth value]
     * from points stored as latitude first; each point needs at least two values. For example
     * [[10.5, 20.25, 3.14, 7.6]] becomes [[20.250000, 10.500000,3.1,8]]. A null array gives the
     * literal null and an empty one gives [].
     */
    private String coordsToJsonString(double[][] coords) {
        if(coords == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for(double[] point : coords) {
            if(!first) {
                sb.append(",");
            }
            first = false;

            // Written with the second value (longitude) first, then the first (latitude)
            sb.append(String.format(Locale.US, "[%f, %f", point[1], point[0]));
            if(point.length > 2) {
                sb.append(",");
                // The third value keeps one decimal, the fourth is rounded to a whole number, and
                // Locale.US keeps the decimal point a dot.
                sb.append(String.format(Locale.US, "%.1f", point[2]));
            }
            if(point.length > 3) {
                sb.append(",");
                sb.append(String.format(Locale.US, "%.0f", point[3]));
            }
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }

    private void handleStopFollow() {
        ShowLocationTask task = locationService.getTask(ShowLocationTask.class);
        if (task != null) {
            task.finish();
        }
    }

    /**
     * With no task, starts following in the requested mode. With an existing task, a
     * non-continuous request only refreshes it, while a continuous request flips the mode; for
     * example, a task that is already continuous becomes non-continuous.
     */
    private void handleToggleFollow(boolean continuous) {
        ShowLocationTask task = locationService.getTask(ShowLocationTask.class);
        if (task == null) {
            this.locationService.startShowLocation(continuous);
            this.subscribeToShowLocation();
        } else {
            if (!continuous) {
                // don't turn off following. Just poke it to refresh.
                task.poke();
            } else {
                task.setContinuous(!task.getContinuous());
            }
        }
    }

    /**
     * Expected to alternate with suspend; calling it twice in a row adds a second service-update
     * subscription and second navigation and sharing subscriptions. GPS_FAULTED both ends the GPS
     * display and shows the message as an alert.
     */
    public void resume() {
        foregroundSubscriptions.add(this.locationService.getServiceUpdates().observeOn(mainThread).subscribe(update -> {
            if (update.type == LocationService.ServiceUpdateType.GPS_FINISHED || update.type == LocationService.ServiceUpdateType.GPS_FAULTED) {
                callback.uiDispatch("window.appInterface && appInterface.gpsFinished()");
            }
            if (update.type == LocationService.ServiceUpdateType.GPS_FAULTED) {
                callback.showAlert(update.message);
            }
        }));

        // The navigation, recording and sharing steps each call subscribeToShowLocation again.
        // With a task already subscribed this does nothing; with no task, each call sends
        // followTaskStop again.
        subscribeToCreateMarker();
        subscribeToShowLocation();
        subscribeToNavigation();
        subscribeToRecordingTask();
        subscribeToSharingTask();
    }

    void closeMap() {
    }

    /**
     * The guards must be reset along with the cleared subscriptions. Otherwise the next resume
     * would see the old task instance or flag, skip subscribing, and leave the view without
     * updates.
     */
    public void suspend() {
        foregroundSubscriptions.clear();
        this.subscribedToRecording = false;
        this.subscribedToLocation = null;
        this.subscribedToMarker = null;
    }

    // Adds the position and navigation state the view needs, so it doesn't have to wait for updates.
    void populateAppState(IJSONObject appState) {
        // position carries the sharing defaults plus the heading-indicator and north-reference
        // settings.
        IJSONObject position = RuntimeProperties.getJSONProvider().getJSONObject();
        position.put("sharing", this.getInitialSharingState());
        MobileSettingsProvider.Location locationSettings = components.get(MobileSettingsProvider.class).getLocation();
        position.put("headingIndicator", locationSettings.getShowHeading());
        position.put("northReference", locationSettings.getNorthReference());
        appState.put("position", position);

        NavigateTask currentNavigationTask = locationService.getTask(NavigateTask.class);
        NavigateTaskState navigationState = currentNavigationTask == null ? null : currentNavigationTask.getFullState();

        // navigation always carries northReference; title, distance and route are added only when
        // a NavigateTask returns a full state.
        IJSONObject navigationTaskState = RuntimeProperties.getJSONProvider().getJSONObject();
        navigationTaskState.put("northReference", locationSettings.getNorthReference());
        if(navigationState != null) {
            navigationTaskState.put("title", navigationState.title);
            navigationTaskState.put("distance", navigationState.length);
            // The route goes through coordsToJsonString and is parsed back, so it uses the same
            // longitude-first order as live navigation updates.
            navigationTaskState.put("route", navigationState.route == null ? RuntimeProperties.getJSONProvider().getJSONArray() : RuntimeProperties.getJSONProvider().getJSONArray(coordsToJsonString(navigationState.route)));
        }
        appState.put("navigation", navigationTaskState);
    }

    // Gets starting sharing configuration: the locally saved settings, otherwise a default guess,
    // plus the recipients of the active share location task if there is one.
    private IJSONObject getInitialSharingState() {
        SQLiteDAO offlineDao = components.get(SQLiteDAO.class);
        offlineDao.open();
        String defaultsJson = offlineDao.getSetting(LOCATION_SHARING_SETTINGS_KEY, null);
        IJSONObject object;
        if (defaultsJson == null) {
            object = RuntimeProperties.getJSONProvider().getJSONObject();
            UserAccount account = offlineDao.getOfflineAccount();
            String firstName = account.getFirstName();
            String lastName = account.getLastName();
            String email = account.getEmail();
            String recommendedName;
            // Name guess: first initial plus last name, so first "Abc" and last "Def" give "ADef".
            // Without a last name the first name is used, then the part of the email before the
            // first "@", then "My Device".
            if (lastName != null) {
                recommendedName = (firstName == null ? "" : firstName.substring(0, 1)) + lastName;
            } else if (firstName != null) {
                recommendedName = firstName;
            } else if (email != null) {
                recommendedName = email.split("@")[0];
            } else {
                recommendedName = "My Device";
            }
            object.put("name", recommendedName);
            object.put("color", "#ff0000");
        } else {
            object = RuntimeProperties.getJSONProvider().getJSONObject(defaultsJson);
        }

        // Saved defaults never contain recipients, because location-sharing/start removes them
        // before saving; the active task's recipients are added here instead.
        ShareLocationTask activeTask = this.locationService.getTask(ShareLocationTask.class);
        if (activeTask != null && activeTask.getState() != null) {
            IJSONArray recipients = RuntimeProperties.getJSONProvider().getJSONArray();
            for (String tid : activeTask.getState().recipients) {
                recipients.add(tid);
            }
            object.put("recipients", recipients);
        }
        return object;
    }

    private void sendRecordingStateToView(RecordingTaskState state) {
        // The whole track is converted to GeoJSON on every state update.
        updateRecordingUI(state.trackName, state.trackColor, state.mapCode, state.show, state.heading, state.track.toGeoJSON());
    }

    /**
     * Sends map, name, color and show as a JSON object, followed by the track GeoJSON, or
     * undefined when there is none.
     */
    private void updateRecordingUI(String name, String color, String mapCode, boolean show, Integer heading, IJSONObject geoJSON) {
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        payload.put("map", mapCode);
        payload.put("name", name);
        payload.put("color", color);
        payload.put("show", show);
        callback.uiDispatch("appInterface.recordingUpdate(" + payload.toString() + "," + (geoJSON == null ? "undefined" : geoJSON.toString()) + ")");
    }

}
