package org.welvavio.mobile.location;

public class NavigateTaskState extends LocationHeadingTaskState {

	/**
	 * INTERNAL marks states filtered out before reaching subscribers.
	 */
	public enum UpdateType { UPDATE, INTERNAL, PROGRESS }

	//metadata of the navigation task
	public String targetId = null; // this is the id of the target dataobject, for use by UI if still available
	public UpdateType type = null;
	public String title = null; // datamap element being targeted

	//all fields below may be null if update not of type UpdateType.UPDATE, etc. UI should keep old information
	public double[][] route; //in lat/lng coordinates, null if geometry has not changed
	public Double length;
	public Boolean arriving;
	public Integer pointsRemaining;
	public double[][] newPoints = null; // newly-travelled points

	/**
	 * The route and newPoints arrays are shared with the target, not copied.
	 */
	@Override
	public <T extends LocationTaskState> T copyTo(T target) {
		super.copyTo(target);
		NavigateTaskState t = (NavigateTaskState) target;
		t.type = type;
		t.targetId = targetId;
		t.title = title;

		t.route = route;
		t.length = length;
		t.arriving = arriving;
		t.pointsRemaining = pointsRemaining;
		t.newPoints = newPoints;

		return target;
	}
}
