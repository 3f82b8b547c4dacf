package org.welvavio.base.json;

import org.welvavio.compatibility.IJSONObject;

/**
 * A GeoJSON source that can also be read back from GeoJSON.
 */
public interface IGeoJSONSerializable extends IGeoJSONSource {
	void fromGeoJSON(IJSONObject json);
}
