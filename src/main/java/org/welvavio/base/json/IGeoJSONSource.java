package org.welvavio.base.json;

import org.welvavio.compatibility.IJSONObject;

/**
 * Anything that can be written as a GeoJSON object.
 */
public interface IGeoJSONSource {
	IJSONObject toGeoJSON();
}
