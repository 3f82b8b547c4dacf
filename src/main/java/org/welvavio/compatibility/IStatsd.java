/*
 * Records a duration in milliseconds under a method name.
 */
package org.welvavio.compatibility;

public interface IStatsd {

    public void time(String method, long timeMs);
}
