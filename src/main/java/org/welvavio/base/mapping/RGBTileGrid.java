/*
 * Samples map-source pixel values at Web Mercator positions given in meters. A position becomes
 * global pixel coordinates at a zoom, and each pixel is read from its TMS tile fetched via
 * RGBTile.getTMS. resample first clamps the zoom to the source's range at that latitude, then
 * blends the four surrounding pixels bilinearly.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.WebMercator;

public class RGBTileGrid {

	private static double[] resolutions = new double[22];
	
	static {
		for(int z = 0; z < 22; z++) resolutions[z] = WebMercator.Resolution(z);
	}
	
	private MapSource source;
	private String config;
	private int zmin;
	private String alias;
	
	public RGBTileGrid(MapSource source, String config) {
		this.source = source;
		this.config = config;
		zmin = source.getMinZoom();
		alias = source.getAlias();
	}
	
	public String getAlias() {
		return alias;
	}
		
	public int[] read(int z, double[] meters) throws IOException{
		double[] px = WebMercator.MetersToPixels(meters[0], meters[1], z);
		return read(z, (int) Math.round(px[0]), (int) Math.round(px[1]));
	}
		
	/**
	 * The tile column comes from PixelsToTile and px_x is the remainder; for example, wp_x=1000
	 * gives tile 3 and px_x=1000-768=232.
	 */
	private int[] read(int z, int wp_x, int wp_y) throws IOException{
		
		int[] tiles = WebMercator.PixelsToTile(wp_x, wp_y);
		RGBTile tile = RGBTile.getTMS(source, config, z, tiles[0], tiles[1]);
		
		int px_x = wp_x - tiles[0] * 256;
		// TMS rows count from the bottom, image rows from the top
		int px_y = 255 - (wp_y - tiles[1] * 256);
				
		// A missing tile reads as zeros in all four bands.
		if(tile != null) {
			return tile.read(px_x, px_y);
		} else {
			return new int[] {0, 0, 0, 0};
		}
	}

	
	public int[] resample(int z, double[] meters) throws IOException{
		// Zoom is clamped between the source's minimum and the maximum that getMaxZoom reports for
		// this position's latitude.
		z = Math.min(Math.max(z, zmin), source.getMaxZoom((float) WebMercator.MetersToLatLng(meters[0], meters[1])[0]));
		double[] px = WebMercator.MetersToPixels(meters[0], meters[1], z);
		// Floor and ceil bracket the position: px_x=10.3 gives columns 10 and 11 with xpct 0.3,
		// while an integral position reads the same column twice with weight 0 on the second.
		int[] x = new int[] {(int) Math.floor(px[0]), (int) Math.ceil(px[0])};
		int[] y = new int[] {(int) Math.floor(px[1]), (int) Math.ceil(px[1])};
		
		double xpct = Math.min(1, Math.max(0, px[0] - x[0]));
		double ypct = Math.min(1, Math.max(0, px[1] - y[0]));
				
		int[] ul = read(z, x[0], y[0]);
		int[] ur = read(z, x[1], y[0]);
		int[] bl = read(z, x[0], y[1]);
		int[] br = read(z, x[1], y[1]);
		
		// Bands keep the order in which read returns them.
		int a = (int) Math.round((1 - ypct) * (ul[0] * (1 - xpct) + ur[0] * xpct) + (bl[0] * (1 - xpct) + br[0] * xpct) * ypct);
		int r = (int) Math.round((1 - ypct) * (ul[1] * (1 - xpct) + ur[1] * xpct) + (bl[1] * (1 - xpct) + br[1] * xpct) * ypct);
		int g = (int) Math.round((1 - ypct) * (ul[2] * (1 - xpct) + ur[2] * xpct) + (bl[2] * (1 - xpct) + br[2] * xpct) * ypct);
		int b = (int) Math.round((1 - ypct) * (ul[3] * (1 - xpct) + ur[3] * xpct) + (bl[3] * (1 - xpct) + br[3] * xpct) * ypct);
		
		return new int[]{a, r, g, b};				
	}
	
}
