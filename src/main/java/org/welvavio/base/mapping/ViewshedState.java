package org.welvavio.base.mapping;

class ViewshedState {
	
	double[] wm_observer;
	double m_elevation_observer;

	/**
	 * Range index 0 in each trace starts here; see step().
	 */
	double wm_base_range;    /* the range from the observer to the nearest point on the viewshed tile's border (0 if the observer is inside it). */
	/**
	 * Traces advance in units of this.
	 */
	double wm_resolution;    /* web mercator meters per pixel at the DEM zoom level */	
	DEMTileGrid dem;
	
	ViewshedState(double[] wm_observer, double m_elevation_observer, double wm_base_range, double wm_resolution, DEMTileGrid dem) {
		this.wm_observer = wm_observer;
		this.m_elevation_observer = m_elevation_observer;
		this.wm_base_range = wm_base_range;
		this.wm_resolution = wm_resolution;
		this.dem = dem;
	}

}
