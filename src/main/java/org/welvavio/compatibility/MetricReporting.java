/*
 * Declares the metrics and diagnostics operations of a reporting back end: events, exceptions,
 * logs, user id and a collection switch.
 */
package org.welvavio.compatibility;

public interface MetricReporting {

	boolean isCollectionEnabled();

	void logException(Throwable t);

	void setUserId(String userId);

	void logEvent(String event, IJSONObject params);

	void log(String text);

	void setCollectionEnabled(boolean enabled);

	void sendDiagnosticData();
}
