/*
 * Marker base for CTAndroidHandler work that runs directly on the caller's thread when exec is
 * called.
 */
package org.welvavio.mobile;

public abstract class CTSyncHandler implements CTAndroidHandler {

}
