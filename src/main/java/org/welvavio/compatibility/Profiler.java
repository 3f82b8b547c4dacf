/*
 * Times named sections in wall-clock milliseconds. startProfile records a start time per name in a
 * shared static map, and endProfile removes that time and prints the elapsed milliseconds to
 * standard output, after the log prefix when one is set.
 */
package org.welvavio.compatibility;

import java.util.HashMap;
import java.util.Map;

public class Profiler {
	private static Map<String, Long> startTimes = new HashMap<String, Long>();

	private static String logPrefix = null;

	public static void setLogPrefix(String prefix) {
		logPrefix = prefix;
	}

	public static String getLogPrefix() {
		return logPrefix;
	}

	public static void startProfile(String name) {
		startTimes.put(name, System.currentTimeMillis());
	}

	public static void endProfile(String name) {
		Long startTime = startTimes.remove(name);
		if (startTime != null) {
			long time = System.currentTimeMillis() - startTime;
			StringBuilder logBuilder = new StringBuilder();
			if (logPrefix != null) {
				logBuilder.append(logPrefix + ": ");
			}
			logBuilder.append(name + " timing: " + time);
			System.out.println(logBuilder);
		}
	}
}
