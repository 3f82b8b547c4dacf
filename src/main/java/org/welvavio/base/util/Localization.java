/*
 * Formats dates and currency amounts for a user locale and time zone stored per thread, which
 * callers set on the current thread before formatting. The getters fall back to en-US and
 * America/Los_Angeles when nothing has been set, and a set value stays on the thread until it is
 * set again.
 */
package org.welvavio.base.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Localization {
	public final static int FORMAT_SHORT_DATE = 0;
	private static ThreadLocal<String> userLocale = new ThreadLocal<String>();
	private static ThreadLocal<String> userTimezone = new ThreadLocal<String>();
	
	public static void setUserLocale(String locale) {
		userLocale.set(locale);
	}
	
	public static String getUserLocale() {
		String locale = userLocale.get();
		if (locale == null) {
			locale = "en-US";
		}
		return locale;
	}
	
	public static void setUserTimezone(String timezone) {
		userTimezone.set(timezone);
	}
	
	public static String getUserTimezone() {
		String tz = userTimezone.get();
		if (tz == null) {
			tz = "America/Los_Angeles";
		}
		return tz;
	}
	
	public static String formatDate(int dateFormat, long unixMillis) {
		Locale locale = getLocale(getUserLocale());
		DateFormat format = null;
		// FORMAT_SHORT_DATE gives a short date only; any other value gives a short date and time.
		switch (dateFormat) {
			default:
				format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
				break;
			case FORMAT_SHORT_DATE:
				format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
				break;
		}
		// Output is rendered in the user's timezone.
		format.setTimeZone(TimeZone.getTimeZone(getUserTimezone()));
		return format.format(new Date(unixMillis));
	}
	
	/**
	 * The value is in minor units and is divided by 10 to the power of the currency's fraction
	 * digits, so 1999 with "usd" in en-US gives "$19.99".
	 */
	public static String formatCurrency(int value, String currency) {
		Locale locale = getLocale(getUserLocale());
		// The code is uppercased with Locale.ROOT so that lowercase input still resolves to a
		// currency.
		Currency c = Currency.getInstance(currency.toUpperCase(Locale.ROOT));
		NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
		nf.setCurrency(c);
		return nf.format(value / Math.pow(10, c.getDefaultFractionDigits()));
	}
	
	/** Get a Locale object from the given IETF BCP 47 language tag. */
	private static Locale getLocale(String locale) {
		return Locale.forLanguageTag(locale);
	}
}
