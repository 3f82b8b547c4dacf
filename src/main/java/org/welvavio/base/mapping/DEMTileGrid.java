/*
 * Samples elevation, slope and aspect at Web Mercator meter coordinates. It picks a zoom clamped
 * between the source's min zoom and its latitude-dependent max zoom, converts to global pixels,
 * and reads the DEMTile covering each pixel. interpolateStepMeters blends four neighboring pixels
 * bilinearly and also reports their spread per meter of resolution.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;

public class DEMTileGrid {
	
	/**
	 * Meters per pixel for zooms 0..21; any z used as an index must stay below 22.
	 */
	private static double[] resolutions;
	
	static {
		resolutions = new double[22];
		for(int z=0; z < 22; z++) {
			resolutions[z] = WebMercator.Resolution(z);
		}
	}

	/**
	 * Runs at construction, so a missing "udem" source fails with a NullPointerException on the
	 * next line.
	 */
	private MapSource source = RuntimeProperties.getMapSourceByAlias("udem");
	private int zmin = source.getMinZoom();
	
	protected int[] readMeters(double resolution, double[] meters) {
		// The zoom chosen from resolution is raised to zmin and capped by the max zoom at the
		// point's latitude.
		int z = Math.min(Math.max(WebMercator.Zoom(resolution), zmin), source.getMaxZoom((float) WebMercator.MetersToLatLng(meters[0], meters[1])[0]));
		return readMeters(z, meters);
	}
	
	public int[] readMeters(int z, double[] meters) {
		double[] px = WebMercator.MetersToPixels(meters[0], meters[1], z);
		return readMeters(z, (int) Math.round(px[0]), (int) Math.round(px[1]));
	}
	
	private int[] readMeters(int z, int wp_x, int wp_y) {
		int[] txty = WebMercator.PixelsToTile(wp_x, wp_y);
		try {
			DEMTile tile = DEMTile.getTMS(z, txty[0], txty[1]);
			// Offset inside the 256-pixel tile, with the row flipped. For example, wp_x=600 and
			// wp_y=300 give tile (2,1), px_x=88 and px_y=255-44=211.
			int px_x = wp_x - txty[0]*256;
			int px_y = 255 - (wp_y - txty[1]*256);
			if(tile != null) return tile.readMeters(px_x, px_y);
		} catch(IOException e) {						
		}
		// A missing tile or an IO error yields {-1, 0, 0}, and these values still enter
		// interpolation.
		return new int[] {-1, 0, 0};
	}
	
	public double[] interpolateMeters(double resolution, double[] meters) {
		int z = Math.min(Math.max(WebMercator.Zoom(resolution), zmin), source.getMaxZoom((float) WebMercator.MetersToLatLng(meters[0], meters[1])[0]));
		return interpolateMeters(z, meters);
	}
	
	/**
	 * Keeps only the interpolated value of each channel and drops the spread.
	 */
	public double[] interpolateMeters(int z, double[] meters) {
		double[][] result = interpolateStepMeters(z, meters);
		return new double[] { result[0][0], result[1][0], result[2][0] };
	}
	
	public double[][] interpolateStepMeters(int z, double[] meters) {
		z = Math.min(Math.max(z, zmin), source.getMaxZoom((float) WebMercator.MetersToLatLng(meters[0], meters[1])[0]));
		double[] px = WebMercator.MetersToPixels(meters[0], meters[1], z);
		// A half-pixel shift makes the samples fall on pixel centers.
		px[0] -= 0.5; px[1] -= 0.5;
		// When px is a whole number, floor and ceil are equal, so the same pixel is read twice and
		// the weight has no effect.
		int[] x = new int[] { (int) Math.floor(px[0]), (int) Math.ceil(px[0]) };
		int[] y = new int[] { (int) Math.floor(px[1]), (int) Math.ceil(px[1]) };
		double xpct = Math.min(1d, Math.max(0d, px[0] - x[0]));
		double ypct = Math.min(1d, Math.max(0d, px[1] - y[0]));
		int[][] values = new int[][] { readMeters(z, x[0], y[0]), readMeters(z, x[1], y[0]), readMeters(z, x[0], y[1]), readMeters(z, x[1], y[1]) };
		double[][] result = new double[3][2];
		for(int i=0; i < 3; i++) {
			int max = Math.max(Math.max(values[0][i], values[1][i]), Math.max(values[2][i], values[3][i]));
			int min = Math.min(Math.min(values[0][i], values[1][i]), Math.min(values[2][i], values[3][i]));
			// Bilinear blend; for example, top 100/200 and bottom 100/200 with xpct 0.25 give 125.
			result[i][0] = (values[0][i] * (1d-xpct) + values[1][i]*xpct) * (1-ypct) + (values[2][i]*(1-xpct) + values[3][i]*xpct)*ypct;
			// Spread of the four samples divided by meters per pixel at z, computed the same way
			// for all three channels.
			result[i][1] = (max - min)/resolutions[z];
		}
		return result;
	}
	
	
}
