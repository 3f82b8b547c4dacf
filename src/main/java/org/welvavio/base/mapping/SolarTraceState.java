/*
 * Holds the state for tracing one sun position over one 256x256 tile, shared by the recursive
 * pixel checks in SolarInfoProvider. It caches each pixel's result and, for each 8x8 pixel block,
 * elevation bounds that let later pixels skip long traces.
 */
package org.welvavio.base.mapping;

import java.util.Arrays;

import org.welvavio.base.geometry.WebMercator;

class SolarTraceState {
	/**
	 * A value of -1 means not yet computed; otherwise it holds the facing factor, or 0 when
	 * shadowed.
	 */
	float[][] visible = new float[256][256];
	double[][] max_hidden = new double[32][32];
	double[][] min_visible = new double[32][32];
	
	double azimuth;
	double altitude;
	DEMTileGrid dem;
	int zoom;
	int tx;
	int ty;
	double resolution;
	int dx[];
	int dy[];
	
	SolarTraceState(double azimuth, double altitude, DEMTileGrid dem, int zoom, int tx, int ty) {
		this.azimuth = azimuth;
		this.altitude = altitude;
		this.dem = dem;
		this.zoom = zoom;
		this.tx = tx;
		this.ty = ty;
		this.resolution = WebMercator.Resolution(zoom);
		for(int x=0; x<256; x++) {
			Arrays.fill(visible[x], -1f);
		}
		
		// pick the two neighbouring pixels that lie toward the sun
		if (azimuth < Math.PI/4) {
			this.dx = new int[]{0, 1};
			this.dy = new int[]{-1, -1};
		} else if (azimuth < 2*Math.PI/4) {
			// For example, an azimuth of 1.0 radian lies between PI/4 and PI/2, so the neighbours
			// are (+1, 0) and (+1, -1).
			this.dx = new int[]{1, 1};
			this.dy = new int[]{0, -1};
		} else if (azimuth < 3*Math.PI/4) {
			this.dx = new int[]{1, 1};
			this.dy = new int[]{0, 1};
		} else if (azimuth < 4*Math.PI/4) {
			this.dx = new int[]{0, 1};
			this.dy = new int[]{1, 1};
		} else if (azimuth < 5*Math.PI/4) {
			this.dx = new int[]{0, -1};
			this.dy = new int[]{1, 1};
		} else if (azimuth < 6*Math.PI/4) {
			this.dx = new int[]{-1, -1};
			this.dy = new int[]{0, 1};
		} else if (azimuth < 7*Math.PI/4) {
			this.dx = new int[]{-1, -1};
			this.dy = new int[]{0, -1};
		} else {
			this.dx = new int[]{0, -1};
			this.dy = new int[]{-1, -1};
		}
		
		// The starting values can never satisfy the block checks until a trace records a real
		// elevation.
		for(int i=0; i<32; i++) {
			Arrays.fill(max_hidden[i], -1d);
			Arrays.fill(min_visible[i], 20000d);
		}
	}
}
