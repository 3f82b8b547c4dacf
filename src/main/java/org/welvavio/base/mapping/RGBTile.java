/*
 * Wraps one 256-pixel map tile as either a four-byte-per-pixel PixelMatrix or, for data sources, a
 * one-byte-per-pixel ByteMatrix, and answers pixel reads from whichever of the two is set.
 * getGoogle builds tiles through TileProvider and stores each result, null included, in the
 * runtime cache. The key holds the source alias, config, dark flag and tile address, and
 * waitForTileRender and clearTileRender bracket the fetch. getAveragedOverzoomMatrix serves zooms
 * past the source's limit: it fetches the covering lower-zoom tile and up to three neighbours in
 * parallel, then bilinearly stretches one block of that tile to full size.
 */
package org.welvavio.base.mapping;

import io.reactivex.Single;
import io.reactivex.functions.Function4;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Callable;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.ByteMatrix;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.PixelMatrix;

class RGBTile extends BaseDataTile implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Builds a tile from a rendered image; a null image leaves both backing fields null, so every
	 * read yields zeros. Grayscale storage keeps one byte per pixel, the one at index 3 of each
	 * 4-byte pixel, and read later repeats it across all four bands.
	 */
	private RGBTile(TileImage img, boolean isGrayscale) {
		if(img == null) return;
		if(isGrayscale) {
			PixelMatrix matrix = img.getMatrix();
			this.grayscale = new ByteMatrix(matrix.getWidth(), matrix.getHeight());
			byte[] srcBytes = matrix.getArray();
			byte[] dstBytes = grayscale.getArray();
			int size = matrix.getWidth() * matrix.getHeight();
			// keep one byte of each 4-byte pixel
			for(int dstOffset = 0, srcOffset = 3; dstOffset < size; dstOffset++, srcOffset += 4) {
				dstBytes[dstOffset] = srcBytes[srcOffset];
			}
		} else {
			this.argb = img.getMatrix();
		}
	}
	
	private RGBTile(PixelMatrix matrix) {
		this.argb = matrix;
	}
	
	/**
	 * TMS rows count from the bottom, so y is flipped to the Google scheme before the shared
	 * lookup.
	 */
	public static RGBTile getTMS(MapSource source, String config, int z, int x, int y) throws IOException {
		return getGoogle(source, config, z, x, WebMercator.GoogleY(y, z));
	}
	
	public static RGBTile getGoogle(MapSource source, String config, int z, int x, int y) throws IOException {
		return getGoogle(source, config, false, z, x, y);
	}
	
	public static RGBTile getGoogle(MapSource source, String config, boolean dark, int z, int x, int y) throws IOException {
		// Every argument that changes the fetched image is part of the key, so tiles that differ
		// only in config or dark mode never share a cache entry.
		String key = "rgbtile-" + source.getAlias() + "-" + config + "-" + dark + "-" + z + "-" + x + "-" + y;
		CacheProvider cache = RuntimeProperties.getCacheProvider();
		Nullable<Serializable> obj = cache.get(key);
		if(obj != null) return (RGBTile) obj.get();
		
		try {
			// If another caller was rendering the same key, its result may now be cached, so the
			// cache is checked again before fetching.
			if(waitForTileRender(key)) {
				obj = cache.get(key);	
				if(obj != null) return (RGBTile) obj.get();
			}
			TileImage tile = TileProvider.getInstance().getTile(source, config, dark, z, x, y, false);
			RGBTile rgbtile;
			if(tile == null) {
				rgbtile = null;
			} else {
				rgbtile = new RGBTile(tile, source.isData());
			}
			// rgbtile may be null here and is still passed to the cache.
			cache.set("RGBTile", key, rgbtile);
			return rgbtile;
		} finally {
			// Runs whether the fetch returns or throws, so the key's render mark is cleared on
			// every path.
			clearTileRender(key);
		}
		
	}
	
	public static RGBTile getAveragedOverzoomTile(MapSource source, String config, int z, int x, int y) throws IOException {
		PixelMatrix matrix = getAveragedOverzoomMatrix(source, config, false, z, x, y);
		return matrix == null ? null : new RGBTile(matrix);
	}
	
	/**
	 * Worked example: z=16 with maxz=14 gives dz=2 and pow=4, so tile x=13 maps to source tile 3.
	 * Its 64-pixel block (256/4) starts at column (13%4)*64=64 of that tile, and each source pixel
	 * becomes a 4x4 patch of output.
	 */
	public static PixelMatrix getAveragedOverzoomMatrix(MapSource source, String config, final boolean dark, int z, int x, int y) throws IOException {
		int maxz = source.getMaxZoom(z, y);
		final int _x = x;
		final int _y = y;
		final int dz = z - maxz;
		final int pow = (int) Math.pow(2, dz);
		final int srcZ = maxz;
		final int srcX = (int) Math.floor(_x / pow);
		final int srcY = (int) Math.floor(_y / pow);
		final MapSource _source = source;
		final String _config = config;
		// Each fetch runs on the io scheduler, so the zip below waits for all four concurrently. A
		// failure of the main tile becomes a wrapped IOException, while a failed neighbour becomes
		// an empty wrapper.
		Single<IOExceptionable<RGBTile>> tile = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			public IOExceptionable<RGBTile> call() {
				try { return new IOExceptionable<RGBTile>(RGBTile.getGoogle(_source, _config, dark, srcZ, srcX, srcY));
				} catch(IOException e) { return new IOExceptionable<RGBTile>(e);}
			}}).onErrorReturnItem(new IOExceptionable<RGBTile>(new IOException("Error fetching overzoom component"))).subscribeOn(Schedulers.io());
		// neighbouring source tiles are only fetched when this block lies on the source tile's right/bottom edge
		Single<IOExceptionable<RGBTile>> right = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			public IOExceptionable<RGBTile> call() {
				try { return new IOExceptionable<RGBTile>(_x % pow == pow - 1 ? RGBTile.getGoogle(_source, _config, dark, srcZ, srcX + 1, srcY) : null);
				} catch(IOException e) { return new IOExceptionable<RGBTile>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>()).subscribeOn(Schedulers.io());
		Single<IOExceptionable<RGBTile>> bottom = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			public IOExceptionable<RGBTile> call() {
				try { return new IOExceptionable<RGBTile>(_y % pow == pow - 1 ? RGBTile.getGoogle(_source, _config, dark, srcZ, srcX, srcY + 1) : null);
				} catch(IOException e) { return new IOExceptionable<RGBTile>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>()).subscribeOn(Schedulers.io());
		Single<IOExceptionable<RGBTile>> br = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			public IOExceptionable<RGBTile> call() {
				try { return new IOExceptionable<RGBTile>(_x % pow == pow - 1 && _y % pow == pow - 1 ? RGBTile.getGoogle(_source, _config, dark, srcZ, srcX + 1, srcY + 1) : null);
				} catch(IOException e) { return new IOExceptionable<RGBTile>(e); }
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>()).subscribeOn(Schedulers.io());
		
		// blockingGet at the end makes this method synchronous for its caller despite the parallel
		// fetches.
		return Single.zip(tile, right, bottom, br, new Function4<IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<PixelMatrix>>() {
			public IOExceptionable<PixelMatrix> apply(IOExceptionable<RGBTile> tile, IOExceptionable<RGBTile> right, IOExceptionable<RGBTile> bottom, IOExceptionable<RGBTile> br) {
				// The get calls can throw IOException; the catch below turns it into a wrapped
				// result, and the final get after blockingGet hands that outcome back to the
				// caller.
				try {
					RGBTile _tile = tile.get();
					RGBTile _right = right.get();
					RGBTile _bottom = bottom.get();
					RGBTile _br = br.get();
					// Without the covering tile the result is a blank 256x256 matrix rather than
					// an error.
					if(_tile == null) return new IOExceptionable<PixelMatrix>(new PixelMatrix(256, 256));
					
					boolean isData = _source.isData();
					PixelMatrix argb = new PixelMatrix(256, 256);
					int blocksize = 256 / pow;
					int srcOffset_X = (_x % pow) * blocksize;
					int srcOffset_Y = (_y % pow) * blocksize;
					// src holds four 4-band samples: the pixel itself, its right, lower and
					// diagonal neighbours, which serve as the bilinear corners.
					int[][] src = new int[4][4];
					for(int x = 0; x < blocksize; x++) {
						for(int y = 0; y < blocksize; y++) {
							_tile.read(srcOffset_X + x, srcOffset_Y + y, src[0]);
							// A corner past the tile's last column or row comes from the
							// neighbouring tile if it was fetched. Otherwise the nearest
							// already-read sample is copied, which flattens the gradient along
							// that edge.
							if(srcOffset_X + x + 1 < 256) {
								_tile.read(srcOffset_X + x + 1, srcOffset_Y + y, src[1]);
							} else if(_right != null) {
								_right.read(0, srcOffset_Y + y, src[1]);
							} else {
								System.arraycopy(src[0], 0, src[1], 0, 4);
							}
							if(srcOffset_Y + y + 1 < 256) {
								_tile.read(srcOffset_X + x, srcOffset_Y + y + 1, src[2]);
							} else if(_bottom != null) {
								_bottom.read(srcOffset_X + x, 0, src[2]);
							} else {
								System.arraycopy(src[0], 0, src[2], 0, 4);
							}
							if(srcOffset_X + x + 1 < 256 && srcOffset_Y + y + 1 < 256) {
								_tile.read(srcOffset_X + x + 1, srcOffset_Y + y + 1, src[3]);							
							} else if(srcOffset_X + x + 1 < 256) {
								if(_bottom != null) _bottom.read(srcOffset_X + x + 1, 0, src[3]);
								else System.arraycopy(src[1], 0, src[3], 0, 4);
							} else if(srcOffset_Y + y + 1 < 256) {
								if(_right != null) _right.read(0, srcOffset_Y + y + 1, src[3]);
								else System.arraycopy(src[2], 0, src[3], 0, 4);
							} else {
								if(_br != null) _br.read(0, 0, src[3]);
								else System.arraycopy(src[0], 0, src[3], 0, 4);
							}
							
							// Each source pixel spreads over a pow by pow square of output. The
							// weights run xp/pow, so with pow=4 they are 0, 0.25, 0.5 and 0.75,
							// and never give the next sample full weight.
							for(int xp = 0; xp < pow; xp++) {
								for(int yp = 0; yp < pow; yp++) {
									double xpct = Math.min(1, Math.max(0, xp / (double) pow));
									double ypct = Math.min(1, Math.max(0, yp / (double) pow));
									// Data tiles interpolate band 0 only and write it to all four
									// bands, matching how grayscale tiles are read.
									if(isData) {
										int value = (int) (((1 - xpct) * src[0][0] + xpct * src[1][0]) * (1 - ypct) + (((1 - xpct) * src[2][0] + xpct * src[3][0]) * ypct));
										argb.setPixel(x * pow + xp, y * pow + yp, value, value, value, value);
									} else {
										argb.setPixel(x * pow + xp, y * pow + yp, 
												(int) (((1 - xpct) * src[0][0] + xpct * src[1][0]) * (1 - ypct) + (((1 - xpct) * src[2][0] + xpct * src[3][0]) * ypct)),
												(int) (((1 - xpct) * src[0][1] + xpct * src[1][1]) * (1 - ypct) + (((1 - xpct) * src[2][1] + xpct * src[3][1]) * ypct)),
												(int) (((1 - xpct) * src[0][2] + xpct * src[1][2]) * (1 - ypct) + (((1 - xpct) * src[2][2] + xpct * src[3][2]) * ypct)),
												(int) (((1 - xpct) * src[0][3] + xpct * src[1][3]) * (1 - ypct) + (((1 - xpct) * src[2][3] + xpct * src[3][3]) * ypct)));
									}
								}
							}
						}
					}
					return new IOExceptionable<PixelMatrix>(argb);
				} catch(IOException e) {
					return new IOExceptionable<PixelMatrix>(e);
				}
			}
		}).onErrorReturnItem(new IOExceptionable<PixelMatrix>(new IOException("Error generating overzoom tile"))).blockingGet().get();
	}
	
	/**
	 * Each constructor sets at most one of these, and none when the image was null; read and
	 * getMatrix check argb first.
	 */
	private ByteMatrix grayscale = null;
	private PixelMatrix argb = null;
		
	/**
	 * Allocates a new array per call; the overload below fills a caller's array instead and is the
	 * one used in the overzoom inner loop.
	 */
	int[] read(int px_x, int px_y) {
		if(argb != null) {
			return argb.getPixel(px_x, px_y);
		} else if(grayscale != null) {
			int value = grayscale.getValue(px_x, px_y);
			return new int[] {value, value, value, value};
		} else {
			return new int[] {0, 0, 0, 0};
		}
	}
	
	/**
	 * arr needs at least four slots; a grayscale tile writes its single value to all four, and an
	 * empty tile writes 0.
	 */
	public void read(int px_x, int px_y, int[] arr) {
		if(argb != null) {
			argb.getPixel(px_x, px_y, arr);
		} else {
			int value = grayscale == null ? 0 : grayscale.getValue(px_x, px_y);
			arr[0] = value;
			arr[1] = value;
			arr[2] = value;
			arr[3] = value;
		}
	}
	
	/**
	 * For grayscale tiles band is ignored, since only one value per pixel is stored.
	 */
	public int read(int px_x, int px_y, int band) {
		if(argb != null) {
			return argb.getPixel(px_x, px_y, band);
		} else if(grayscale != null) {
			return grayscale.getValue(px_x, px_y);
		} else {
			return 0;
		}
	}
		
	/**
	 * argb is returned as the stored object itself, while grayscale is expanded into a new
	 * four-bytes-per-pixel matrix on each call; an empty tile gives null.
	 */
	public PixelMatrix getMatrix() {
		if(argb != null) {
			return argb;
		} else if(grayscale != null) {
			byte[] srcBytes = grayscale.getArray();
			PixelMatrix dst = new PixelMatrix(grayscale.getWidth(), grayscale.getHeight());
			byte[] dstBytes = dst.getArray();
			for(int s = 0, d = 0; s < srcBytes.length; s++, d += 4) {
				dstBytes[d] = srcBytes[s];
				dstBytes[d+1] = srcBytes[s];
				dstBytes[d+2] = srcBytes[s];
				dstBytes[d+3] = srcBytes[s];
			}
			return dst;
		} else {
			return null;
		}
	}	
}
