package org.welvavio.base.json;

import org.welvavio.compatibility.IJSONObject;

/**
 * GeoJSON that can be written as a change set: only what changed after since (ms). A negative
 * since asks for the whole document.
 */
public interface IGeoJSONIncrementallySerializable extends IGeoJSONSerializable {
	IJSONObject toGeoJSON(long since);
}
