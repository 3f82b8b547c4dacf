/*
 * Immutable compass heading in whole degrees, with the millisecond time it was computed.
 */
package org.welvavio.mobile.location;

public class HeadingState {
    public final int value;
    public final long timestamp;
    public HeadingState(int value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
