/*
 * Holds one sightline hit: the Web Mercator point where a target altitude was reached, with the
 * step size, cell size and range at that point.
 */
package org.welvavio.base.sightline;

class SightlineTraceResult {
	double[] wm_location;
	double wm_resolution;
	double wm_cellsize;
	double wm_range;

	SightlineTraceResult(double[] wm_location, double wm_resolution, double wm_cellsize, double wm_range) {
		this.wm_location = wm_location;
		this.wm_resolution = wm_resolution;
		this.wm_cellsize = wm_cellsize;
		this.wm_range = wm_range;
	}
}
