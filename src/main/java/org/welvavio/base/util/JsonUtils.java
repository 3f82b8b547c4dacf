/*
 * Converts between string arrays or iterables and JSON arrays built by the runtime JSON provider.
 */
package org.welvavio.base.util;

import java.util.Arrays;

import org.welvavio.compatibility.IJSONArray;

public class JsonUtils {

	public static IJSONArray fromStringArray(String[] list) {
		return fromStringList(Arrays.asList(list));
	}
	
	public static IJSONArray fromStringList(Iterable<String> list) {
		IJSONArray json = RuntimeProperties.getJSONProvider().getJSONArray();
		for (String s : list) json.add(s);
		return json;
	}
	
	/**
	 * Reads elements by index with getString, keeping their order.
	 */
	public static String[] toStringList(IJSONArray json) {
		String[] list = new String[json.size()];
		for (int i = 0; i < json.size(); i++) list[i] = json.getString(i);
		return list;
	}
}
