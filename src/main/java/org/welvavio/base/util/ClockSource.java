/*
 * Abstraction over the current time expressed in epoch milliseconds.
 */
package org.welvavio.base.util;

public interface ClockSource {
	long currentTimeMillis();
}
