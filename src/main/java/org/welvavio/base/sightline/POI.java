package org.welvavio.base.sightline;

import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A named summit and, once found visible, where it is seen from the observer: bearing and
 * altitude in degrees, range in metres.
 */
public class POI {

	private final String name;
	private final int elevation;
	private final Waypoint position;
	private Double bearing;
	private Double altitude;
	private Integer range;

	public POI(String name, int elevation, double lat, double lng) {
		this.name = name;
		this.elevation = elevation;
		this.position = new Waypoint(lat, lng);
	}

	/** A GeoJSON Feature with the point and name, elevation, bearing, altitude and range. */
	public IJSONObject toGeoJSON() {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("name", name);
		properties.put("elevation", elevation);
		properties.put("bearing", bearing);
		properties.put("altitude", altitude);
		properties.put("range", range);
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "Feature");
		json.put("geometry", position.toGeoJSON());
		json.put("properties", properties);
		return json;
	}

	public Waypoint getPosition() {
		return position;
	}

	/** Metres. */
	public int getElevation() {
		return elevation;
	}

	public double getLat() {
		return position.getLat();
	}

	public double getLng() {
		return position.getLng();
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setRange(int range) {
		this.range = range;
	}
}
