/*
 * Formats byte counts with binary units and timestamps as text. Each date method builds a new
 * SimpleDateFormat per call in the default locale and zone. The auto-year variants choose a
 * pattern with or without the year by comparing the time against a start-of-year instant cached in
 * static fields.
 */
package org.welvavio.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Formatting {
	
	public static String humanReadableBytes(long bytes) {
		return humanReadableBytes(bytes, 0);
	}
	
	/**
	 * Shifts right by 10 bits while above 1 MiB, counts one more unit if the rest is above 1024,
	 * then prints value/1024. For example, 2000 gives unitIndex 1 and 1.95, so "2 KB" with no
	 * decimals.
	 */
	public static String humanReadableBytes(long bytes, int decimalPlaces) {
		int unitIndex = 0;
		while (bytes > 0x100000L) {
			unitIndex++;
			bytes >>= 10;
		}
		if (bytes > 0x400) {
			unitIndex++;
		}
		return String.format("%."+decimalPlaces+"f %cB", bytes / 1024f, " KMGTPE".charAt(unitIndex));
	}
	
	/**
	 * The unit must be one of ' ', K, M, G, T, P, E, and its position selects the power of 1024.
	 * For example, 3145728 with 'M' prints "3 MB".
	 */
	public static String humanReadableBytes(long bytes, char unit, int decimalPlaces, boolean includeUnits) {
		int power = " KMGTPE".indexOf(unit);
		double divisor = Math.pow(1024, power);
		String format = "%." + decimalPlaces + "f" + (includeUnits ? " %cB" : "");
		return String.format(Locale.getDefault(), format, bytes / divisor, " KMGTPE".charAt(power));
	}
	
	/**
	 * Only the total carries the unit, so the result reads like "3 / 10 MB".
	 */
	public static String humanReadableBytesPortion(long used, long total, char unit) {
		return humanReadableBytes(used, unit, 0, false) + " / " + humanReadableBytes(total, unit, 0, true);
	}
	
	private static long firstMoment = 0;
	private static long firstMomentOfNextYear = 0;
	/**
	 * Computed in the default time zone on first call and cached until the next year begins. Zero
	 * means not yet computed.
	 */
	private static long firstMomentOfThisYear() {
		// Recomputes when nothing is cached yet or once the clock passes the cached next-year
		// boundary, so the cache rolls over to the new year.
		if (firstMoment == 0 || System.currentTimeMillis() >= firstMomentOfNextYear) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Time fields are cleared before moving to day one, which gives midnight at the start
			// of the current year.
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			firstMoment = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, 1);
			firstMomentOfNextYear = calendar.getTimeInMillis();
		}
		return firstMoment;
	}
	
	/**
	 * Times before this year's start include the year and later ones omit it.
	 */
	public static String fullTimeAutoYear(long time) {
		if (time < firstMomentOfThisYear()) {
			return fullTimeWithYear(time);
		} else {
			return fullTime(time);
		}
	}
	
	public static String fullTimeAutoYearNoSeconds(long time) {
		if (time < firstMomentOfThisYear()) {
			return fullTimeWithYearNoSeconds(time);
		} else {
			return fullTimeNoSeconds(time);
		}
	}
	
	public static String fullTime(long time) {
		SimpleDateFormat dtf = new SimpleDateFormat("MMM d, h:mm:ss aa", Locale.getDefault());
		return dtf.format(new Date(time));		
	}
	
	public static String fullTimeNoSeconds(long time) {
		SimpleDateFormat dtf = new SimpleDateFormat("MMM d, h:mm aa", Locale.getDefault());
		return dtf.format(new Date(time));
	}
	
	public static String fullTimeWithYear(long time) {
		SimpleDateFormat dtf = new SimpleDateFormat("MMM d, yyyy, h:mm:ss aa", Locale.getDefault());
		return dtf.format(new Date(time));		
	}
	
	public static String fullTimeWithYearNoSeconds(long time) {
		SimpleDateFormat dtf = new SimpleDateFormat("MMM d, yyyy, h:mm aa", Locale.getDefault());
		return dtf.format(new Date(time));
	}
	
	/**
	 * The literal 'Z' is correct only because the zone is forced to UTC on the next line.
	 */
	public static String iso8601UtcDate(long time) {
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dtf.format(new Date(time));
	}
}
