/*
 * Returns the "properties" member of the object with the top-level "id" string added under "id".
 */
package org.welvavio.base.util;

import org.welvavio.compatibility.IJSONObject;

public class GeoJsonUtil {

	public static IJSONObject flattenToProperties(IJSONObject obj) {
		IJSONObject properties = obj.getJSONObject("properties");
		properties.put("id", obj.getString("id"));
		return properties;
	}
}
