/*
 * Mutable per-ray state for getMapY: observer, bearing, direction vector, maximum range, and the
 * targets still to reach. getMapY advances idx_target and alt_target as hits are filled into
 * result.
 */
package org.welvavio.base.sightline;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.Visibility;

class SightlineTraceState {
	double quality;
	double wm_observer[];
	double m_elevation_observer;
	double bearing;
	double rad_resolution;
	double dx;
	double dy;
	double wm_max_range;
	double[] altitudes;
	int idx_target;
	double alt_target;
	SightlineTraceResult result[];
	SightlineTraceState(double[] wm_observer, double m_elevation_observer, double bearing, double rad_resolution, double[] altitudes) {
		this.wm_observer = wm_observer;
		this.m_elevation_observer = m_elevation_observer;
		this.bearing = bearing;
		this.rad_resolution = rad_resolution;
		// Bearing is measured clockwise from north, so dx = sin(bearing) and dy = cos(bearing).
		this.dx = Math.cos(Math.PI/2.0-bearing); this.dy = Math.sin(Math.PI/2.0-bearing);
		// The observer's horizon distance plus a fixed extra distance derived from the constant.
		double m_max_range = Math.acos(Visibility.m_earth_radius/(m_elevation_observer+Visibility.m_earth_radius))*Visibility.m_earth_radius + Math.acos(.99930748757903760000)*Visibility.m_earth_radius;
		double scalefactor = WebMercator.getScaleFactor(wm_observer[1]);
		double wm_y = m_max_range * dy / scalefactor;
		// The scale factor is re-evaluated at the latitude halfway along the ray to convert the
		// ground range into Web Mercator units.
		scalefactor = WebMercator.getScaleFactor(wm_observer[1] + wm_y/2);
		this.wm_max_range = m_max_range / scalefactor;
		
		this.altitudes = altitudes;
		this.idx_target = 0;
		// altitudes must have at least one entry; result gets one slot per altitude, null until
		// reached.
		this.alt_target = altitudes[idx_target];
		this.result = new SightlineTraceResult[altitudes.length];
	}
}
