/*
 * Matches each location update to the nearest vertex of a de-duplicated route and turns that match
 * into navigation states. The constructor reads the target's id, title and GeoJSON geometry and
 * cleans the coordinates once. mapToState compares the nearest vertex with lastCoordinateIndex: it
 * emits UPDATE the first time (the route cut from that vertex), PROGRESS when the vertex changes,
 * and INTERNAL otherwise, which postFilter drops. getFullState builds an UPDATE with the remaining
 * route without moving lastCoordinateIndex, and immediateUpdates is combined with the parent
 * stream so start can re-emit the latest state at once.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;

@ShowLocationDependentTask
public class NavigateTask extends LocationTaskImpl<NavigateTaskState> {

	/**
	 * The arrival radius is STOP_DISTANCE plus half the reported accuracy, capped at
	 * STOP_THRESHOLD; see isArriving.
	 */
	private static final double STOP_DISTANCE = 7;
	private static final double STOP_THRESHOLD = 30;
	private static final double DUPLICATE_THRESHOLD = 5; //points closer than this together will be removed

	private final String targetId; //datamap id of feature being navigated to
	private String title; //name of feature being navigated to
	private double[][]  cleanFullRoute; //full route prior to truncation for actual movement

	/**
	 * -1 means no vertex has been matched yet, which makes the next mapToState send a full UPDATE.
	 */
	private int lastCoordinateIndex = -1; //index in above route of the last 'visited' vertex

	/**
	 * It starts with a value so that combineLatest can emit as soon as the parent stream does, and
	 * each onNext re-emits the latest task state.
	 */
	private BehaviorSubject<Object> immediateUpdates = BehaviorSubject.createDefault(new Object());

	NavigateTask(IJSONObject target, boolean reverse,
			LocationTaskService service, ILogger log) {

		super(NavigateTaskState.class, service, log);

		targetId = target.getString("id");
		IJSONObject props = target.getJSONObject("properties");
		if(props != null) title = props.getString("title");

		IJSONObject geometry = target.getJSONObject("geometry");
		if(geometry == null) throw new IllegalArgumentException("target has no geometry");
		Way way = new Way();
		way.fromGeoJSON(geometry);

		// With reverse set, the route runs from the way's last coordinate toward its first.
		cleanFullRoute = cleanRoute(way.getLatLngCoordinates(), reverse);
	}

	@Override
	protected Observable<NavigateTaskState> buildUpdateStream() {
		return Observable.combineLatest(super.buildUpdateStream(), immediateUpdates,
				new BiFunction<NavigateTaskState, Object, NavigateTaskState>() {
					@Override
					public NavigateTaskState apply(NavigateTaskState navigateTaskState, Object o) {
						return navigateTaskState;
					}
				});
	}

	@Override
	public boolean start() {
		boolean started = super.start();
		// Pushing a value makes combineLatest send the current state to subscribers again without
		// waiting for the parent stream.
		if(started) immediateUpdates.onNext(new Object());
		return started;
	}

	@Override
	protected NavigateTaskState mapToState(LocationTaskService.State serverState) {
		NavigateTaskState state = super.mapToState(serverState);
		return mapToState(state, false);
	}

	/**
	 * Responsible for server side of navigation task: matching current position to route, truncating route
	 * etc.
	 */
	private NavigateTaskState mapToState(NavigateTaskState state, boolean getFullState) {

		int closestNow = lastCoordinateIndex;

		state.type = NavigateTaskState.UpdateType.INTERNAL;

		if(state.status == Status.Running) {
			closestNow = getClosestVertex(cleanFullRoute, state.location);
			// The matched vertex is the same as last time, so the state stays INTERNAL and
			// postFilter drops it.
			if(closestNow == lastCoordinateIndex && !getFullState) return state;
		}

		// For example, if the first match on a 10-point route is vertex 3, route gets vertices 3
		// to 9 (7 points) along with their length.
		if(lastCoordinateIndex < 0 || getFullState) {
			// closestNow is still -1 when the task is not Running and nothing has been matched, so
			// route and length stay unset.
			if(closestNow >= 0) {
				state.route = Arrays.copyOfRange(cleanFullRoute, closestNow, cleanFullRoute.length);
				state.length = Geometry.length(state.route);
			}
			state.type = NavigateTaskState.UpdateType.UPDATE;
			state.targetId = targetId;
			state.title = title;
		} else {
			if(closestNow != lastCoordinateIndex) {
				state.type = NavigateTaskState.UpdateType.PROGRESS;
				// Moving back to a lower index reports the vertices from closestNow up to, but not
				// including, the old index; moving forward sends an empty array.
				if(closestNow < lastCoordinateIndex) {
					state.newPoints = Arrays.copyOfRange(cleanFullRoute, closestNow, lastCoordinateIndex);
				} else {
					state.newPoints = new double[0][];
				}
				state.length = Geometry.length(cleanFullRoute, closestNow, cleanFullRoute.length - 1);
			} else {
				// no progress along the route; return the internal state unchanged
				return state;
			}

		}

		// getFullState must not advance the matched vertex, or the next PROGRESS would be computed
		// from the wrong index.
		if(!getFullState) lastCoordinateIndex = closestNow;

		state.targetId = targetId;
		state.title = title;
		// Counts the vertices from the matched one to the end, e.g. 10 - 3 = 7; with no match it
		// is the whole route.
		state.pointsRemaining = cleanFullRoute.length - (lastCoordinateIndex == -1 ? 0 : lastCoordinateIndex);
		// Left null until a vertex has been matched.
		state.arriving = lastCoordinateIndex >= 0 ? isArriving(state.location) : null;
		return state;
	}

	@Override
	protected boolean postFilter(NavigateTaskState newState) {
		return newState.type != NavigateTaskState.UpdateType.INTERNAL && super.postFilter(newState);
	}

	/**
	 * preprocesses the line to remove points that are duplicate or SUPER-close.
	 */
	private double[][] cleanRoute(double[][] source, boolean reverse) {
		List<double[]> clean = new ArrayList<double[]>(source.length);
		// A point is kept only if it lies more than DUPLICATE_THRESHOLD from the last kept point;
		// for example, points at 0, 3 and 7 along a line keep 0 and 7. The starting point is
		// always kept, so source needs at least one point.
		if(reverse) {
			clean.add(source[source.length - 1]);
			for(int i = source.length - 2; i >= 0; i--) {
				if(Geometry.distance(clean.get(clean.size() - 1), source[i]) > DUPLICATE_THRESHOLD) {
					clean.add(source[i]);
				}
			}
		} else {
			clean.add(source[0]);
			for(int i = 1; i < source.length; i++) {
				if(Geometry.distance(clean.get(clean.size() - 1), source[i]) > DUPLICATE_THRESHOLD) {
					clean.add(source[i]);
				}
			}
		}

		return clean.toArray(new double[0][]);
	}

	private boolean isArriving(LocationPoint location) {
		if(location == null) throw new AssertionError();
		double[] p = pointFromLocationPoint(location);
		double distanceToEnd = Geometry.distance(p, cleanFullRoute[cleanFullRoute.length-1]);
		// For example, accuracy 20 gives min(7 + 10, 30) = 17, and accuracy 60 gives min(37, 30) =
		// 30.
		double STOP_DYNAMIC = Math.min(STOP_DISTANCE + (location.accuracy / 2), STOP_THRESHOLD);
		return distanceToEnd < STOP_DYNAMIC;
	}

	private int getClosestVertex(double[][] coordinates, LocationPoint from) {

		double[] p = pointFromLocationPoint(from);

		int closest = 0;
		double min = Double.MAX_VALUE;
		// Strict < keeps the earlier index on ties, and an empty array returns 0.
		for(int i = 0; i < coordinates.length; i++) {
			double lengthNow = Geometry.distance(coordinates[i], p);
			if(lengthNow < min) {closest = i; min = lengthNow;}
		}

		// check whether closing on the next vertex might actually be better (and we therefore
		// have 'passed' the current one)
		if(closest < coordinates.length - 1) {
			double[] closestPt = coordinates[closest];
			double[] after = coordinates[closest + 1];
			// If the position is nearer the next vertex than the matched vertex is, the matched
			// vertex counts as passed. For example, with vertices 10 apart and the position 3 past
			// the first, 7 < 10, so the next vertex is chosen.
			if(Geometry.distance(p, after) < Geometry.distance(closestPt, after)) {
				closest = closest + 1;
			}
		}
		return closest;
	}

	private double[] pointFromLocationPoint(LocationPoint from) {
		// The latitude, longitude order matches the lat/lng coordinates used for the route.
		return new double[] {from.latitude, from.longitude};
	}

	/**
	 * Runs getState through mapToState with getFullState true, so the result is always an UPDATE
	 * carrying the remaining route from the matched vertex, when there is one.
	 */
	public NavigateTaskState getFullState() {
		return mapToState(getState(), true);
	}
}
