/*
 * Stores and reads typed settings through the string-only setting methods of an ICommonDAO. Ints
 * and booleans are saved as their text form and JSON as its string form, and are parsed back on
 * read. A missing setting yields null or the caller's default.
 */
package org.welvavio.common.dao;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public class DAOSettings {

	private DAOSettings() {}
	
	public static IJSONObject getJSON(ICommonDAO dao, String key) {
		String json = dao.getSetting(key);
		return json == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(json);
	}
	
	public static void putJSON(ICommonDAO dao, String key, IJSONObject json) {
		dao.putSetting(key, json == null ? null : json.toString());
	}

	public static void putInt(ICommonDAO dao, String key, int value) {
		dao.putSetting(key, "" + value);
	}

	public static int getInt(ICommonDAO dao, String key, int defaultValue) {
		String strval = dao.getSetting(key);
		// The default applies only when the key is absent. Stored text that is not a decimal int
		// makes parseInt throw NumberFormatException.
		return strval == null ? defaultValue : Integer.parseInt(strval);
	}

	public static void putBoolean(ICommonDAO dao, String key, boolean value) {
		dao.putSetting(key, "" + value);
	}

	public static boolean getBoolean(ICommonDAO dao, String key, boolean defaultValue) {
		String strval = dao.getSetting(key);
		// parseBoolean returns true only for "true" in any letter case, so any other stored text
		// reads as false.
		return strval == null ? defaultValue : Boolean.parseBoolean(strval);
	}

}
