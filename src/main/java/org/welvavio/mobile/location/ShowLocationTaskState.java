/*
 * Task state that adds a freshness label, a restarted flag and a continuous flag to the inherited
 * heading state; copyTo carries these three fields after the superclass copies its own.
 */
package org.welvavio.mobile.location;

public class ShowLocationTaskState extends LocationHeadingTaskState {

    public String freshness = "pending";
    public boolean restarted = false;
    public boolean continuous = false;

    public ShowLocationTaskState() {
        super();
    }
    public ShowLocationTaskState(LocationTask.Status initialState) {
        this.status = initialState;
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T t) {
        super.copyTo(t);
        // The target must itself be a ShowLocationTaskState, or this cast throws after the
        // superclass fields were already copied.
        ShowLocationTaskState target = (ShowLocationTaskState)t;
        target.freshness = freshness;
        target.restarted = restarted;
        target.continuous = continuous;
        return t;
    }

}
