/*
 * Holds the decoded pixel matrix of one tile from the "udem" source, cached by zoom/x/y through
 * the runtime cache provider. The first two channels form a signed 16-bit elevation in feet, the
 * third is slope, and the fourth is aspect stored divided by 1.5.
 */
package org.welvavio.base.mapping;

import java.io.IOException;
import java.io.Serializable;

import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.PixelMatrix;

public class DEMTile extends BaseDataTile implements Serializable {
	static final long serialVersionUID = 1L;
	private PixelMatrix pixels;

	/**
	 * Converts the TMS row to the Google row before the shared lookup.
	 */
	public static DEMTile getTMS(int z, int x, int y) throws IOException {
		return getGoogle(z, x, WebMercator.GoogleY(y, z));
	}
	
	public static DEMTile getGoogle(int z, int x, int y) throws IOException {
		String key = "demtile-"+z+"-"+x+"-"+y;
		
		DEMTile t = null;
		CacheProvider cache = RuntimeProperties.getCacheProvider();
		// Any non-null wrapper ends the lookup, and its content is returned even when it is null.
		Nullable<Serializable> o = cache.get(key);
		if(o != null) {
			return (DEMTile) o.get();
		} else {
			try {
				// When waitForTileRender reports true, the cache is checked again before fetching;
				// the finally block clears the render mark on every exit.
				if(waitForTileRender(key)) {
					o = cache.get(key);
					if(o != null) return (DEMTile) o.get();
				}
				
				TileImage image = TileProvider.getInstance().getTile(RuntimeProperties.getMapSourceByAlias("udem"), null, z, x, y, false);
				if(image == null) {
					// A missing image is cached as null under the "DEMTile" group.
					cache.set("DEMTile", key, null);
					return null;
				}
				t = new DEMTile(image);
				if(t.pixels == null) {
					cache.set("DEMTile", key, null);
					return null;
				}
				cache.set("DEMTile", key, t);
				return t;
			} finally {
				clearTileRender(key);		
			}
		}
		
	}
	
	/**
	 * A null image leaves pixels null, and getGoogle checks for that.
	 */
	private DEMTile(TileImage dem) {
		if(dem == null) return;
		pixels = dem.getMatrix();
	}
	
	public int[] readMeters(int px_x, int px_y) {
		int[] argb = pixels.getPixel(px_x, px_y);
		// Casting to short makes high values negative: bytes 0x01,0x2C give 300 ft, which gives 91
		// m (300/3.2808399 = 91.44, rounded), while 255,255 gives -1.
		int elevationFeet = (short) (argb[0] * 256 + argb[1]);
		int elevationMeters = (int) Math.round(((double) elevationFeet)/3.2808399d);
		// Returns {meters, slope, aspect}; aspect is expanded by 1.5, so a stored 240 becomes 360.
		return new int[] { elevationMeters, argb[2], (int) (argb[3] * 1.5)};
	}
	
	public int[] readFeet(int px_x, int px_y) {
		int[] argb = pixels.getPixel(px_x, px_y);
		int elevationFeet = (short) (argb[0] * 256 + argb[1]);
		return new int[] { elevationFeet, argb[2], (int) (argb[3] * 1.5)};		
	}
	
	public int getElevationFeet(int px_x, int px_y) {
		int[] argb = pixels.getPixel(px_x, px_y);
		return (short) (argb[0] * 256 + argb[1]);	
	}
	
	public int getSlope(int px_x, int px_y) {
		return pixels.getPixel(px_x, px_y, 2);
	}
	
	public int getAspect(int px_x, int px_y) {
		return (int) (pixels.getPixel(px_x, px_y, 3) * 1.5);
	}
	
	/**
	 * Raw channel value, without the 1.5 scaling that getAspect applies.
	 */
	public int getCompressedAspect(int px_x, int px_y) {
		return pixels.getPixel(px_x, px_y, 3);
	}
	
	public PixelMatrix getPixels() {
		return this.pixels;
	}
}
