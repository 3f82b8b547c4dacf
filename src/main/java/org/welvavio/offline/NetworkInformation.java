/*
 * Reports whether the device is online and whether it is on cellular.
 */
package org.welvavio.offline;

public interface NetworkInformation {
    boolean isOnline();
    boolean isCellular();
}
