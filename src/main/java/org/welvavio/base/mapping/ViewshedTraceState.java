package org.welvavio.base.mapping;

class ViewshedTraceState {
	protected double[] max_altitudes;   /* the maximum altitude angle scanned so far at each range index from the observer. */
	protected double m_elevation_last;  /* elevation of the last sample, used to size the next step */
	protected double wm_range;          /* where we are, in meters, along the ray */
	protected int idx_range;          /* index into max_altitudes; advances only once past the base range -- see step() */
	protected double rad_bearing;
	protected double dx, dy;

	public ViewshedTraceState(double rad_bearing) {
		// Range indices past the base range must stay below 400.
		this.max_altitudes = new double[400];
		// -100 marks "nothing sampled yet"; step() skips adaptive stepping until a sample sets it.
		this.m_elevation_last = -100;
		this.wm_range = 0;
		this.idx_range = 0;
		this.rad_bearing = rad_bearing;
		// Unit direction for a bearing measured clockwise from north: dx = sin, dy = cos.
		this.dx = Math.cos(Math.PI/2 - rad_bearing);
		this.dy = Math.sin(Math.PI/2 - rad_bearing);
		this.max_altitudes[0] = -100;
	}
	
}
