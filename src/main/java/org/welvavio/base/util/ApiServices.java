/*
 * Builds JSON response bodies paired with HTTP status codes. Each method gets a new object from
 * the runtime JSON provider and fills in a single key.
 */
package org.welvavio.base.util;

import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public final class ApiServices {
	
	public static Pair<Integer, IJSONObject> buildError(Integer status, String message) {
		IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
		obj.put("error", message);
		return new Pair<Integer, IJSONObject>(status, obj);
	}
	
	/**
	 * A permanent redirect maps to 301 and any other to 302, with the target stored under
	 * "location".
	 */
	public static Pair<Integer, IJSONObject> buildRedirect(boolean permanent, String location) {
		IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
		obj.put("location", location);
		return new Pair<Integer, IJSONObject>(permanent ? 301 : 302, obj);
	}
	
	public static IJSONObject wrapArray(IJSONArray list) {
		IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
		obj.put("list", list);
		return obj;
	}
}
