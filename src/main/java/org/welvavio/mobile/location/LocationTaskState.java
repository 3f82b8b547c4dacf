/*
 * Plain holder for a location task's latest location, status and update time, which can be copied
 * field by field into another holder.
 */
package org.welvavio.mobile.location;

public class LocationTaskState {
    public LocationPoint location;
    public LocationTask.Status status;
    public long lastUpdate;

    /**
     * Fills the given object, which may be a subclass, with these three fields and returns it. The
     * location object is shared, not cloned.
     */
    public <T extends LocationTaskState> T copyTo(T state) {
        state.location = this.location;
        state.lastUpdate = this.lastUpdate;
        state.status = this.status;
        return state;
    }

    // Used by subclasses
    public LocationTaskState() {}

    // Sets the basics of our task state
    public LocationTaskState(LocationTask.Status initialState) {
        this.status = initialState;
    }
}
