package org.welvavio.base.model;

import javax.persistence.Entity;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * A point. GeoJSON is a Point with coordinates [lng, lat] plus optional elevation (m) and time
 * (ms since the epoch).
 */
@Entity
public class Waypoint extends GeometryObject implements Cloneable {

	private double lat;
	private double lng;
	private Double elevation;
	private Long time;

	public Waypoint() {}

	public Waypoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Reads a Point geometry. Without coordinates the point is kept; missing elevation and time
	 * read as null.
	 */
	@Override
	public void fromGeoJSON(IJSONObject json) {
		IJSONArray coordinates = json.getJSONArray("coordinates");
		if (coordinates == null || coordinates.size() < 2) return;
		lng = coordinates.getDouble(0);
		lat = coordinates.getDouble(1);
		elevation = coordinates.size() > 2 ? coordinates.getDouble(2) : null;
		time = coordinates.size() > 3 ? coordinates.getLong(3) : null;
	}

	/** A time without an elevation is written after an elevation of 0, as Way does. */
	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "Point");
		IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
		coordinates.add(lng);
		coordinates.add(lat);
		if (elevation != null || time != null) coordinates.add(elevation != null ? elevation : 0.0);
		if (time != null) coordinates.add(time);
		json.put("coordinates", coordinates);
		return json;
	}

	/** Great-circle distance in metres. */
	public double distanceFrom(Waypoint other) {
		return Geometry.distance(new double[] { lat, lng }, new double[] { other.lat, other.lng });
	}

	/** A new, unsaved point at the same place and time. */
	@Override
	public Waypoint clone() {
		Waypoint clone = new Waypoint(lat, lng);
		clone.elevation = elevation;
		clone.time = time;
		return clone;
	}

	public double getLat() {
		return lat;
	}

	private void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	private void setLng(double lng) {
		this.lng = lng;
	}

	private Double getElevation() {
		return elevation;
	}

	private void setElevation(Double elevation) {
		this.elevation = elevation;
	}

	public Long getTime() {
		return time;
	}

	private void setTime(Long time) {
		this.time = time;
	}
}
