/*
 * Wraps a TrackRecorder as a location task. While the task is Running, each mapped location is
 * appended to the recorder, and the recorded track is attached to every state. After start, a
 * subscriber on a new thread re-reads the recording level and persists tracks on each update.
 * update pushes a show flag that combineLatest merges with the recorder's map code, name and
 * colour. finish disposes that subscriber, finalizes the track and drops the recorder, so a
 * finished task cannot be started again.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;

import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * This is a thin decorator on the TrackRecorder
 */
@ShowLocationDependentTask
public class RecordingTask extends LocationTaskImpl<RecordingTaskState> {

	/**
	 * Maps a recording level name to a sample interval in milliseconds; unknown levels fall back
	 * to 10000 in updateRecordingInterval.
	 */
	private static HashMap<String, Integer> recordIntervals = new HashMap<String, Integer>();

	static {
		recordIntervals.put("low", 30000);
		recordIntervals.put("medium", 10000);
		recordIntervals.put("high", 5000);
		recordIntervals.put("highest", 2500);
	}

	/**
	 * Zero until first read; getInterval loads it lazily.
	 */
	private int intervalMillis;

	private Disposable subscription;

	private final BehaviorSubject<Boolean> optionsUpdates = BehaviorSubject.createDefault(true);
	private TrackRecorder recorder;
	private final MobileSettingsProvider.Location locationSettings;

	RecordingTask(String mapCode, String name, String color, LocationTaskService service, ComponentMap components, ILogger log) {
		this(new TrackRecorder(mapCode, name, color, components, log), service, components, log);
	}

	RecordingTask(TrackRecorder recorder, LocationTaskService service, ComponentMap components, ILogger log) {
		super(RecordingTaskState.class, service, log);
		this.recorder = recorder;
		this.locationSettings = components.get(MobileSettingsProvider.class).getLocation();
	}

	public void update(String mapCode, String name, String color, boolean show) {
		recorder.update(mapCode, name, color);
		// The new flag makes combineLatest emit again with show and the recorder's current
		// metadata.
		optionsUpdates.onNext(show);
	}

	@Override
	public boolean start() {

		// finish sets recorder to null, so a null recorder marks a finished task.
		if(recorder == null) {
			log.w("Can't restart RecordingTask. Create a new one.");
			return false;
		}

		boolean success = super.start();
		if(!success) return false;

		// Read before recording starts so that getInterval reflects the current setting.
		updateRecordingInterval();
		recorder.start();

		// on every update, save recorded tracks to disk
		this.subscription = getUpdates().observeOn(Schedulers.newThread()).subscribe(new Consumer<RecordingTaskState>() {
					@Override
					public void accept(RecordingTaskState newState) {
						updateRecordingInterval();
						// A local copy, so a concurrent finish cannot null the recorder between
						// the check and persistTracks.
						TrackRecorder current = recorder;
						if(newState.status == Status.Running && current != null) current.persistTracks();
					}
				},
				new Consumer<Throwable>() {
					// error handler
					@Override
					public void accept(Throwable throwable) {
						log.e("Recording task got error", throwable);
					}
				},
				new Action() {
					// on complete
					@Override
					public void run() {
						subscription.dispose();
						subscription = null;
					}
				});

		log.i("Recording started");

		return true;
	}

	@Override
	protected Observable<RecordingTaskState> buildUpdateStream() {
		return Observable.combineLatest(super.buildUpdateStream(), optionsUpdates,
				new BiFunction<RecordingTaskState, Boolean, RecordingTaskState>() {
					@Override
					public RecordingTaskState apply(RecordingTaskState newTaskState, Boolean optionState) {
						newTaskState.show = optionState;
						newTaskState.mapCode = recorder.getMapCode();
						newTaskState.trackName = recorder.getName();
						newTaskState.trackColor = recorder.getColor();
						return newTaskState;
					}
				});
	}

	private void updateRecordingInterval() {
		String s = locationSettings.getRecordingLevel();
		// For example, "high" gives 5000, and a level missing from the map gives 10000.
		intervalMillis = recordIntervals.containsKey(s) ? recordIntervals.get(s) : 10000;
	}

	@Override
	protected RecordingTaskState mapToState(LocationTaskService.State serverState) {
		RecordingTaskState state = super.mapToState(serverState);

		if(getStatus(serverState) == Status.Running) {
			// We're only adding new points once recording has started.
			double elevation = (serverState.location.elevation == null) ? 0 : serverState.location.elevation;
			recorder.append(serverState.location.latitude, serverState.location.longitude, elevation,
					serverState.location.time);
		}

		state.track = recorder.getTrack();
		return state;

	}

	@Override
	public void finish() {
		// A plain finish saves the track to the account.
		finish(true);
	}

	public void finish (boolean saveToAccount) {
		Disposable current = subscription;
		if(current != null) current.dispose();
		// Disposing first stops the update subscriber from persisting tracks while the recorder is
		// finalized and set to null.
		recorder.finalizeTrack(saveToAccount);
		recorder = null;
		super.finish();
	}

	@Override
	boolean isPersistent() {
		return true;
	}

	@Override
	int getInterval() {
		if(intervalMillis == 0) updateRecordingInterval();
		return intervalMillis;
	}

	@Override
	double getAccuracyLimit() {
		return 50;
	}
}
