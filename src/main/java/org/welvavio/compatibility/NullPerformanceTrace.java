/*
 * A performance trace whose increment and stop calls both do nothing.
 */
package org.welvavio.compatibility;

public final class NullPerformanceTrace implements PerformanceTrace {
	@Override
	public void increment(String metricName, long increment) {
		// NOP
	}

	@Override
	public void stop() {
		// NOP
	}
}
