/*
 * Precomputes the straight ray from observer to target for visible: distance, bearing, unit
 * direction, the midpoint scale factor, and the target's altitude angle that any sample must stay
 * below.
 */
package org.welvavio.base.sightline;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.Visibility;

class VisibleTraceState {
	protected double wm_observer[];
	protected double m_elevation_observer;
	protected double wm_max_range;
	protected double bearing;
	protected double dx;
	protected double dy;
	protected double scalefactor;
	protected double alt_target;
	VisibleTraceState(double[] wm_observer, double m_elevation_observer, double[] wm_target, double m_elevation_target) {
		this.wm_observer = wm_observer;
		this.m_elevation_observer = m_elevation_observer;
		// Plain Euclidean distance in Web Mercator units.
		this.wm_max_range = Math.sqrt(Math.pow(wm_target[1] - wm_observer[1], 2) + Math.pow(wm_target[0] - wm_observer[0], 2));
		this.bearing = Visibility.bearing(wm_observer, wm_target);
		this.dx = Math.cos(Math.PI/2.0-bearing); this.dy = Math.sin(Math.PI/2.0-bearing);
		this.scalefactor = WebMercator.getScaleFactor((wm_observer[1] + wm_target[1])/2);
		// Ground range from the midpoint scale factor and elevation difference give the target's
		// altitude angle.
		this.alt_target = Visibility.altitude(wm_max_range * scalefactor, m_elevation_target-m_elevation_observer); 
	}
}
