/*
 * Declares a trace with named metric increments and a stop call.
 */
package org.welvavio.compatibility;

public interface PerformanceTrace {
	void increment(String metricName, long increment);

	void stop();
}
