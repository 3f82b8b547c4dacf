/*
 * Line-of-sight helpers on a sphere of radius m_earth_radius. Altitudes are elevation angles seen
 * from the observer, reduced by the curvature drop; bearings run clockwise from north.
 */
package org.welvavio.base.mapping;

public class Visibility {
	
	public static final double m_earth_radius = 6378137;
	public static final double m_max_elevation = 4420;
	
	public static double rangeForMaxAltitude(double m_elevation_delta) {
		if(m_elevation_delta > 0) return 1;
		double abs = Math.abs(m_elevation_delta);
		// Horizon distance for height h: sqrt(2hR − h²).
		return Math.sqrt(2 * abs * m_earth_radius - abs * abs);
	}
	
	public static double altitude(double m_range, double m_elevation_delta) {
		return Math.atan(m_elevation_delta / m_range) - (m_range / (2 * m_earth_radius));  // approximates the drop due to earth curvature as r/(2R)
	}
	
	static double deltaElevation(double m_range, double rad_altitude) {
		return Math.tan(m_range / (2 * m_earth_radius) + rad_altitude) * m_range;
	}
	
	static double stepSize(double altitude, double m_range, double m_delta_elevation) {
		// Half the gap between the sightline's height at this altitude and the terrain delta.
		return (Math.tan(m_range / (2 * m_earth_radius) + altitude) * m_range - m_delta_elevation) / 2;
	}

	public static double bearing(double[] wm_p1, double[] wm_p2) {
		// Measured clockwise from +y, normalized into [0, 2π).
		double rad = Math.PI/2 - Math.atan2(wm_p2[1] - wm_p1[1], wm_p2[0] - wm_p1[0]);
		while(rad < 0) rad = rad + 2 * Math.PI;
		return rad;
	}
	
	public static double range(double m_elevation_delta, double rad_altitude) {
		return m_elevation_delta / Math.tan(rad_altitude);
	}

}
