package org.welvavio.mobile.location;

import io.reactivex.Observable;

/**
 * Provides access to native location update
 */
public interface NativeLocationAdapter {

    /**
     * Extends the task-level State so the service can pass adapter updates to tasks with a plain
     * cast.
     */
    public static class AdapterUpdate extends LocationTaskImpl.LocationTaskService.State {
        public AdapterUpdate(LocationPoint location, boolean isSearching, long time) {
            super(location, isSearching, time);
        }
    }

    /**
     * An observable of the current location
     * @return The current location
     */
    Observable<AdapterUpdate> getUpdates();

    /**
     * An observable for the current heading
     * @return The current heading, 0 must represent north
     */
    Observable<HeadingState> getHeadingUpdates();

    /**
     * Queries the hardware for the capability
     * @return True if GPS is available, false otherwise.
     */
    boolean hasGps();

    /**
     * Queries the hardware for the capability
     * @return True if a compass is available, false otherwise.
     */
    boolean hasCompass();

    /**
     * Start GPS position tracking.
     * @param interval Desired update interval in ms
     * @param isPersistent If true, allows case where the GPS can run even if the
     *                     screen is asleep. This greatly increases power usage.
     */
    void startUpdates(int interval, boolean isPersistent);

    /**
     * Stops GPS tracking.
     */
    void stopUpdates();

    /**
     * Returns the interval as defined by the last start call
     * @return Update interval in ms
     */
    int getInterval();

    /**
     * Sets the interval, but does not stop/start updates
     * @param intervalInMs
     */
    public void requestUpdateInterval(int intervalInMs);
}
