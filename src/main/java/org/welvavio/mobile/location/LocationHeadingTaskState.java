/*
 * Task state that adds an optional compass heading in degrees, null when unknown; copyTo carries
 * it along with the base fields.
 */
package org.welvavio.mobile.location;

public class LocationHeadingTaskState extends LocationTaskState {
    public Integer heading = null;

    public LocationHeadingTaskState() { }
    public LocationHeadingTaskState(LocationTask.Status initialState) {
        this.status = initialState;
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T target) {
        super.copyTo(target);
        ((LocationHeadingTaskState)target).heading = this.heading;
        return target;
    }
}
