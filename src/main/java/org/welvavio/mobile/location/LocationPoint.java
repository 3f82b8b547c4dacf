/*
 * Immutable position fix: latitude and longitude in degrees, accuracy, fix time in milliseconds
 * and an elevation that is null when the source had none.
 */
package org.welvavio.mobile.location;

public class LocationPoint {
    public final double latitude;
    public final double longitude;
    public final double accuracy;
    public final long time;
    public final Double elevation;

    public LocationPoint(double latitude, double longitude, double accuracy, long time, Double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.elevation = elevation;
    }

    public String toJsonString() {
        // Written longitude first, then latitude, elevation and time; a missing elevation appears
        // as null.
        return "["+longitude+","+latitude+","+elevation+","+time+"]";
    }
}
