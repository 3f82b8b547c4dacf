/*
 * Renders raster map tiles for a fixed set of layer codes, which it registers with the tile
 * provider at initialisation. getTile sends each code and config to a private builder. The
 * builders fetch source tiles through the tile, image, cache and max-zoom-tree providers, then
 * composite, recolour or shade them pixel by pixel into 256-pixel tiles, or 512-pixel tiles when
 * hidpi. Hillshade grids and their lookup tables are cached by config and tile, and the canopy
 * colour tables are built once and shared across threads. Several builders fetch their inputs at
 * the same time as RxJava Singles on the IO scheduler, then block until the zipped result is
 * ready. init must run before any tile is requested, either through the component-map constructor
 * or through Spring's afterPropertiesSet.
 */
package org.welvavio.base.mapping;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.concurrent.Callable;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.model.ICustomLayer;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.imaging.ByteMatrix;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.model.CustomLayer;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LayerProvider implements ITileSource, InitializingBean {
	/**
	 * getImageryTile uses the nominal resolution of this zoom to bound imagery overzoom.
	 * getCustomTopoTile uses the resolution two zooms deeper to cap the mapnik zoom.
	 */
	private static final int EOX_MAX_ZOOM = 14;

	/**
	 * Injected by Spring or taken from a ComponentMap; init dereferences tileProvider and passes
	 * cacheProvider on, so both must be set before it runs.
	 */
	@Autowired private ImageProvider imageProvider;
	@Autowired private TileProvider tileProvider;
	@Autowired private CacheProvider cacheProvider;

	/**
	 * Gives the deepest stored zoom for an alias and tile; its answers decide between loading a
	 * tile directly and zooming in on an ancestor.
	 */
	@Autowired private MaxZoomTreeProvider maxZoomTreeProvider;

	/**
	 * Read from the mapbox.token runtime property in init and appended to every Mapbox request
	 * built in getMapboxTile.
	 */
	private String mapboxToken;
	
	/**
	 * Lazily built colour tables indexed as [type][coverage 0–100][rgb]. They are volatile so the
	 * double-checked locking around canopyColorMutex publishes a fully filled array.
	 */
	private volatile byte[][][] canopyColors = null;
	private volatile byte[][][] nightCanopyColors = null;
	/**
	 * Guards the creation of both canopy colour tables; it is only taken while the needed table is
	 * still null.
	 */
	private Object canopyColorMutex = new Object();

	/**
	 * Used by Spring, which injects the providers and then calls afterPropertiesSet.
	 */
	public LayerProvider() {}
	
	/** Builds the provider from an explicit component map instead of Spring injection */
	public LayerProvider(ComponentMap components) {
		this.imageProvider = components.get(ImageProvider.class);
		this.tileProvider = components.get(TileProvider.class);
		this.cacheProvider = components.get(CacheProvider.class);
		this.maxZoomTreeProvider = components.get(MaxZoomTreeProvider.class);
		this.init(); // Spring-built instances get this through afterPropertiesSet instead
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();		
	}

	/**
	 * Publishes the cache provider globally and registers this instance as the source for each
	 * code that getTile handles, so tile requests for those codes are routed back here. A new
	 * layer code has to be added both here and in getTile.
	 */
	private void init() {
		RuntimeProperties.setCacheProvider(cacheProvider);
		
		tileProvider.addTileSource("udem", this);
		tileProvider.addTileSource("demj", this);
		tileProvider.addTileSource("demb", this);
		tileProvider.addTileSource("dem2coverage", this);
		tileProvider.addTileSource("oldjointdem", this);
		tileProvider.addTileSource("sc", this);
		tileProvider.addTileSource("hs", this);
		tileProvider.addTileSource("n", this);
		tileProvider.addTileSource("n1", this);
		tileProvider.addTileSource("ir", this);
		tileProvider.addTileSource("cs", this);
		tileProvider.addTileSource("cs-dark", this);
		tileProvider.addTileSource("csc", this);
		tileProvider.addTileSource("mb", this);
		tileProvider.addTileSource("modis", this);
		tileProvider.addTileSource("goesfire", this);
		tileProvider.addTileSource("goes", this);
		tileProvider.addTileSource("goestemp", this);
		tileProvider.addTileSource("fire", this);
		tileProvider.addTileSource("sma", this);
		tileProvider.addTileSource("geology", this);
		tileProvider.addTileSource("mvum", this);
		tileProvider.addTileSource("custom", this);
		tileProvider.addTileSource("nlcdshade", this);
		tileProvider.addTileSource("jointnlcd", this);
		tileProvider.addTileSource("nlcdinternal", this);
		tileProvider.addTileSource("canopyinternal", this);
		tileProvider.addTileSource("parcel", this);
		tileProvider.addTileSource("parcelcoverage", this);
		tileProvider.addTileSource("mbox", this);
		tileProvider.addTileSource("imagery", this);
		tileProvider.addTileSource("printimagery", this);
		
		mapboxToken = RuntimeProperties.getProperty("mapbox.token");
	}

	@Override
	public TileImage getTile(String code, String config, boolean dark, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		if("udem".equals(code)) { return getUnifiedDEMTile(z, x, y); }
		if("demj".equals(code)) { return getJointDEMTile(z, x, y); }
		if("demb".equals(code)) { return getBrowserDEMTile(z, x, y); }
		if("dem2coverage".equals(code)) {return getHighResDEMCoverage(z, x, y); }
		if("oldjointdem".equals(code)) { return getOldJointDEMTile(z, x, y); }
		if("sc".equals(code)) { return getShadedDEM(config, z, x, y); }
		if("hs".equals(code)) {
			if("terrain".equals(config)) {
				config = "m0z60-60z60-120z60-180z60-240z60-300z60-315z60";
			}
			return getCustomRelief(config, z, x, y); 
		}
		if("n".equals(code)) { return getNAIPTile(false, z, x, y); }
		if("n1".equals(code)) { return getNAIPTile(NAIP_END_YEAR_1, false, z, x, y); }
		if("ir".equals(code)) { return getNAIPFCIRTile(z, x, y); }
		// The dark flag selects night canopy shading for "cs"; "cs-dark" always uses it.
		if("cs".equals(code)) { return dark ? nightCanopyShade(z, x, y) :  canopyshade(z, x, y); }			
		if("cs-dark".equals(code)) { return nightCanopyShade(z, x, y); }
		if("csc".equals(code)) { return customCanopyShade(config, z, x, y); }
		if("nlcdshade".equals(code)) { return nlcdshade(z, x, y); }
		if("jointnlcd".equals(code)) { return jointnlcd(z, x, y); }
		if("nlcdinternal".equals(code)) { return getInternalNLCDTile(z, x, y); }
		if("canopyinternal".equals(code)) { return getInternalCanopyTile(z, x, y); }
		if("mb".equals(code)) {
			String defaultLayer = "topo";
			// Presets become full configs for getCustomTopoTile. "topo" is a canopy base at 60%
			// with 40% relief, or 30% relief when dark. "hybrid" takes markup "hybrid" upstream
			// and "topo" elsewhere. "overlay" and "structures" use a clear base with no relief.
			if("topo".equals(config)) { config = "cs-60-" + (dark ? "30" : "40") + "-topo"; }
			if("hybrid".equals(config)) { config = "hs-60-30-" + (RuntimeProperties.isUpstream() ? "hybrid" : defaultLayer); }
			if("roads".equals(config)) { config = "w-100-20-h22-a21-r34-p21"; }
			if("overlay".equals(config)) { config = "clear-0-0-overlay"; }
			if("structures".equals(config)) { config = "clear-0-0-b22"; }
			return getCustomTopoTile(config, dark, z, x, y, scale, hidpi);
		}
		if("modis".equals(code)) { return getActiveFireTile(config, z, x, y, scale, hidpi); }
		if("goesfire".equals(code)) { return getGoesFireTile(config, z, x, y, hidpi); }
		if("goes".equals(code)) { return getGoesTile(config, z, x, y, hidpi); }
		if("goestemp".equals(code)) { return getGoesTempTile(config, z, x, y, hidpi); }
		if("fire".equals(code)) { return getFireHistoryTile(z, x, y, scale, hidpi); }
		if("sma".equals(code)) { return getSMATile(z, x, y, hidpi); }
		if("geology".equals(code)) { return getGeologyTile(z, x, y, hidpi); }
		if("mvum".equals(code)) { return getMVUMTile(z, x, y, hidpi); }
		if("custom".equals(code)) {
			CustomLayer cl = new CustomLayer();
			// The config is a URI-encoded JSON object that describes the layer; it is decoded,
			// parsed into a CustomLayer and rendered as a map source by the tile provider.
			cl.fromJSONProperties(RuntimeProperties.getJSONProvider().getJSONObject(RequestUtil.decodeURIComponent(config)));
			return tileProvider.getTile(cl.asMapSource(), null, z, x, y, hidpi);
		}
		if("parcel".equals(code)) { return getParcelTile(config, z, x, y, scale, hidpi); }
		if("parcelcoverage".equals(code)) { return getParcelCoverageTile(config, z, x, y, scale, hidpi); }
		if("mbox".equals(code)) { return getMapboxTile(config, z, x, y, hidpi); }
		if("imagery".equals(code)) { return getImageryTile(z, x, y, hidpi, true); }
		if("printimagery".equals(code)) { return getImageryTile(z, x, y, hidpi, false); }
		return null;
	}

	/**
	 * Linearly interpolates each of the four elements: ratio 0 returns c1 and ratio 1 returns c2.
	 * For example, 255 and 98 at ratio 0.5 give round(176.5) = 177.
	 */
	private int[] combineARGB(int[] c1, int[] c2, float ratio) {
		return new int[] {
				Math.round((c1[0] * (1 - ratio) + c2[0] * ratio)),
				Math.round((c1[1] * (1 - ratio) + c2[1] * ratio)),
				Math.round((c1[2] * (1 - ratio) + c2[2] * ratio)),
				Math.round((c1[3] * (1 - ratio) + c2[3] * ratio))
		};
	}
	
	/**
	 * The same interpolation for a single channel. The canopy tables use it to fade from white, or
	 * from black, toward a base colour.
	 */
	private int combineSingleChannel(int channel1, int channel2, float ratio) {
		return Math.round((channel1 * (1 - ratio) + channel2 * ratio));
	}

	/**
	 * Year bounds for the NAIP search. "n1" ends at NAIP_END_YEAR_1. The default NAIP tile and the
	 * hybrid imagery end at NAIP_END_YEAR_2, and the hybrid search reaches back to
	 * NAIP_START_YEAR.
	 */
	private static final int NAIP_END_YEAR_1 = 2013;
	private static final int NAIP_END_YEAR_2 = 2015;
	private static final int NAIP_START_YEAR = 2011;

	/**
	 * Default NAIP tile ending at NAIP_END_YEAR_2; the int overload then searches that year and
	 * the two before it.
	 */
	private TileImage getNAIPTile(boolean ir, int z, int x, int y) throws IOException {
		return getNAIPTile(NAIP_END_YEAR_2, ir, z, x, y);
	}

	// look for a tile at a coarser zoom level that covers this one
	private boolean checkCoverage(MapSource source, String config, int z, int x, int y) throws IOException {
		// Tests coverage at a fixed coarse level rather than at z itself. Zooms 6–9 check zoom 5,
		// zooms 10–13 check zoom 8, zoom 14 and up checks zoom 12, and zoom 5 or lower always
		// counts as covered. For example, z=11, x=300, y=700 gives dz=3 and checks tile 8/37/87.
		// An IOException from the fetch propagates to the caller rather than counting as missing.
		boolean ok = true;
		if(z <= 5) { return true; }
		int dz = 0, sz = 0;
		if(z <= 9) {
			dz = z - 5;
			sz = 5;
		} else if(z <= 13) {
			dz = z - 8;
			sz = 8;
		} else {
			dz = z - 12;
			sz = 12;
		}
		int sx = (int)Math.floor(x/Math.pow(2,dz));
		int sy = (int)Math.floor(y/Math.pow(2,dz));
		TileImage tile = tileProvider.getTile(source, config, sz, sx, sy, false);
		if(tile == null) {
			ok = false;
		}
		return ok;
	}

	private TileImage getNAIPTile(int endyear, boolean ir, int z, int x, int y) throws IOException {
		// Completeness is ignored here, so a partially filled composite is still returned with its
		// unfilled pixels transparent.
		return imageProvider.getTile(getNAIPTilePixels(endyear, endyear - 2, ir, z, x, y, false).getSecond());
	}

	/*
		Composites NAIP tiles from endyear back to startyear until every pixel is covered.

		return.getFirst() is true if the composite is complete
		return.getSecond() is the composite, or null if no year had a tile
		throws the last IOException if no year had a tile and a load failed
	 */
	private Pair<Boolean, PixelMatrix> getNAIPTilePixels(int endyear, int startyear, boolean ir, int z, int x, int y, boolean localOnly) throws IOException {
		TileImage tile = null;
		MapSource source = RuntimeProperties.getMapSourceByAlias("naip");

		boolean complete = false;
		PixelMatrix pxdest = new PixelMatrix(256, 256);
		pxdest.clear(0,0,0,0);

		boolean firstyear = true;
		IOException ex = null;
		int year = endyear;
		// Walks the years newest first and stops as soon as a composite is complete; for example,
		// endyear 2015 with startyear 2011 tries at most five years. An IOException from one year
		// is remembered and the search moves on to the next year.
		while(!complete && year >= startyear) {
			tile = null;
			try {
				String cfg = (ir ? "ir/" : "rgb/") + year;
				if(localOnly) {
					// Local-only mode skips the coverage check and reads only tiles already stored
					// locally, keyed by the tile's external URL.
					String key = TileProvider.getExternalURL(source, cfg, z, x, y, 1.0f, false);
					tile = tileProvider.getLocallyStoredTile(source, cfg, z, x, y, 1.0f, false, key);
				} else {
					// The ir flag only chooses the image config; coverage is always tested against
					// the rgb config of the same year.
					String coverageCfg = "rgb/" + year;
					if(checkCoverage(source, coverageCfg, z, x, y)) {
						tile = tileProvider.getTile(source, cfg, z, x, y, false);
					}
				}
			} catch(IOException e) {
				ex = e;
			}
			if(tile != null) {
				// The first tile found overwrites every pixel, and later years fill only pixels
				// that are still clear, so newer imagery takes priority.
				complete = compositeNAIPTile(pxdest, tile, firstyear);
				firstyear = false;
			}
			--year;
		}
		// firstyear still being true means no year produced a tile; only in that case is a
		// remembered IOException rethrown.
		if(firstyear) {
			if(ex != null) {
				throw ex;
			}
			return new Pair<Boolean, PixelMatrix>(false, null);
		}
		return new Pair<Boolean, PixelMatrix>(complete, pxdest);
	}

	/**
	 * Copies tile pixels into pxdest with alpha forced to 255. A pixel counts as data when a
	 * four-channel tile's alpha is positive, or when any colour element of a three-channel tile
	 * exceeds 1. Only the pixels being written are tested, so one empty pixel among them makes the
	 * result false.
	 */
	private boolean compositeNAIPTile(PixelMatrix pxdest, TileImage tile, boolean overwrite) {
		int channels = tile.getChannels();
		boolean complete = true;
		PixelMatrix pxtile = tile.getMatrix();
		int[] argb = new int[4];
		for(int px = 0; px < tile.getWidth(); px++) {
			for(int py = 0; py < tile.getHeight(); py++) {
				// Element 0 is alpha, so a destination pixel is clear while its alpha is 0, as
				// left by the clear in getNAIPTilePixels.
				boolean dest_is_clear = pxdest.getPixel(px, py, 0) == 0;
				if(overwrite || dest_is_clear) {
					pxtile.getPixel(px, py, argb);
					if(channels == 4 && argb[0] > 0 || channels == 3 && (argb[1] > 1 || argb[2] > 1 || argb[3] > 1)) {
						pxdest.setPixel(px, py, 255, argb[1], argb[2], argb[3]);
					} else {
						// no data for this pixel yet
						complete = false;
					}
				}
			}
		}
		return complete;
	}

	/**
	 * Builds a tile that takes its alpha from the RGB tile and its red from element 1 of the IR
	 * tile, with the RGB tile's red and green moved into green and blue.
	 */
	private TileImage getNAIPFCIRTile(int z, int x, int y) throws IOException {
		// The RGB tile is requested under code "n", which init registers to this provider.
		TileImage rgb = tileProvider.getTile("n", null, z, x, y, false);
		TileImage ir = getNAIPTile(true, z, x, y);
		
		PixelMatrix pxrgb = rgb.getMatrix();
		PixelMatrix pxir = ir.getMatrix();
		PixelMatrix pximg = new PixelMatrix(256, 256);
		int[] rgbval = new int[4];
		for(int px = 0; px < 256; px++) {
			for(int py = 0; py < 256; py++) {
				pxrgb.getPixel(px, py, rgbval);
				pximg.setPixel(px, py, rgbval[0], pxir.getPixel(px, py, 1), rgbval[1], rgbval[2]);
			}
		}
		
		return imageProvider.getTile(pximg);
	}

	/**
	 * Shades each pixel by how far the IR red element exceeds the RGB red element, clamped at 0.
	 * It blends between the two colour arrays using that difference over 255; a difference of 51
	 * gives ratio 0.2.
	 */
	private TileImage getNAIPNIRTile(int z, int x, int y) throws IOException {
		TileImage rgb = tileProvider.getTile("n", null, z, x, y, false);
		TileImage ir = getNAIPTile(true, z, x, y);
	
		PixelMatrix pxrgb = rgb.getMatrix();
		PixelMatrix pxir = ir.getMatrix();
		PixelMatrix pximg = new PixelMatrix(256, 256);
		for(int px = 0; px < 256; px++) {
			for(int py = 0; py < 256; py++) {
				int irval = pxir.getPixel(px, py, 1);
				int rgbval = pxrgb.getPixel(px, py, 1);
				int lvl = irval - rgbval;
				lvl = Math.max(0, lvl);
				pximg.setPixel(px, py, combineARGB(new int[] {255, 255, 255, 255}, new int[] {98, 158, 63, 255}, lvl/255f));
			}
		}
		
		return imageProvider.getTile(pximg);
	}

	/**
	 * Converts elevations from meters to feet. Each value is a signed 16-bit number packed into
	 * elements 0 (high) and 1 (low); elements 2 and 3 are copied unchanged. For example, 1000 m
	 * arrives as 3 and 232, and round(1000 × 3.2808399) = 3281 is written as 12 and 209.
	 */
	private PixelMatrix toFeet(PixelMatrix meters) {
		PixelMatrix feet = new PixelMatrix(256, 256);
		int[] pixel = new int[4];
		for(int px = 0; px < 256; px++) {
			for(int py = 0; py < 256; py++) {
				meters.getPixel(px, py, pixel);
				// The short cast makes high elements of 128 and above negative, so 255 and 156
				// read as -100 m.
				short elevation_meters = (short)(pixel[0] * 256 + pixel[1]);
				Integer ft = (int)Math.round(elevation_meters * 3.2808399);
				feet.setPixel(px, py, (int)Math.floor(ft>>8), ft % 256, pixel[2], pixel[3]);
			}
		}			
		return feet;
	}
	
	/**
	 * Inverse of toFeet: 3281 ft packed as 12 and 209 becomes round(3281 / 3.2808399) = 1000 m,
	 * written as 3 and 232.
	 */
	private PixelMatrix toMeters(PixelMatrix feet) {
		PixelMatrix meters = new PixelMatrix(256, 256);
		int[] pixel = new int[4];
		for(int px = 0; px < 256; px++) {
			for(int py = 0; py < 256; py++) {
				feet.getPixel(px, py, pixel);
				short elevation_feet = (short)(pixel[0] * 256 + pixel[1]);
				Integer m = (int)Math.round(elevation_feet / 3.2808399);
				meters.setPixel(px, py, (int)Math.floor(m>>8), m % 256, pixel[2], pixel[3]);
			}
		}	
		return meters;
	}
	
	/**
	 * Produces a coverage mask for the "dem2" source. Pixels where the dem2 tile has element 2
	 * other than 255 become (255,0,0,255); every other pixel stays transparent. The whole tile is
	 * transparent when the coarse coverage check fails or no tile exists.
	 */
	private TileImage getHighResDEMCoverage(int z, int x, int y) throws IOException {
		TileImage dem2 = null; 
		MapSource dem2Source = RuntimeProperties.getMapSourceByAlias("dem2");
		if(checkCoverage(dem2Source, null, z, x, y)) {
			dem2 = TileProvider.getInstance().getTile(dem2Source, null, z, x, y, false);
		}

		PixelMatrix argb = new PixelMatrix(256, 256);
		argb.clear(0, 0, 0, 0);
		
		if(dem2 == null) {
			return imageProvider.getTile(argb);
		}

		PixelMatrix argb2 = dem2.getMatrix();
		for(int px = 0; px < 256; px++) {
			for(int py = 0; py < 256; py++) {
				int alpha = argb2.getPixel(px, py, 2);
				if(alpha != 255) {
					argb.setPixel(px, py, 255, 0, 0, 255);
				}
			}
		}

		return imageProvider.getTile(argb);
	}

	/**
	 * Prefers the "jointdem" source. When that source is not configured or returns no tile, it
	 * reads "udemaws" through the max zoom tree, zooming in on the deepest covered ancestor.
	 */
	private TileImage getUnifiedDEMTile(int z, int x, int y) throws IOException {
		MapSource jointDemSource = RuntimeProperties.getMapSourceByAlias("jointdem");
		if(jointDemSource != null) { // the source may not be configured
			TileImage tile = tileProvider.getTile(jointDemSource, null, z, x, y, false);
			if(tile != null) {
				return tile;
			}
		}
		return getZoomTreeBackedTile("udemaws", z, x, y, true);
	}

	/**
	 * Merges a locally stored "dem2" tile with an "oldjointdem" tile. The dem2 tile is returned
	 * alone when none of its pixels has byte 1 equal to 255. Otherwise the dem8 tile is returned
	 * alone if dem2 is missing, null is returned if both are missing, and in the remaining cases a
	 * per-pixel merge is built.
	 */
	private TileImage getJointDEMTile(int z, int x, int y) throws IOException {
		MapSource dem8Source = RuntimeProperties.getMapSourceByAlias("oldjointdem");
		MapSource dem2Source = RuntimeProperties.getMapSourceByAlias("dem2");

		byte[] dem2array = null;
		TileImage dem2 = tileProvider.getLocallyStoredTile(dem2Source, null, z, x, y, 1f, false,
					null);
		if(dem2 != null) {
			dem2array = dem2.getMatrix().getArray();
			boolean has_full_2m_coverage = true;
			// The scan stops at the first pixel whose byte 1 is 255; the merge below treats such a
			// pixel as having no dem2 data.
			for(int i = 0; i < dem2array.length && has_full_2m_coverage; i += 4) {
				has_full_2m_coverage = has_full_2m_coverage && (dem2array[i + 1] & 0xff) != 255;
			}
			if (has_full_2m_coverage) { return dem2; }
		}

		byte[] dem8array = null;
		TileImage dem8 = tileProvider.getTile(dem8Source, null, z, x, y, false);
		if(dem8 != null) {
			if(dem2 == null) { return dem8; }
			dem8array = dem8.getMatrix().getArray();
		}
		
		if(dem2 == null && dem8 == null) { return null; }
		
		PixelMatrix argb = new PixelMatrix(256, 256);
		byte[] bytes = argb.getArray();
		// 262144 is 256 × 256 pixels × 4 bytes. Each pixel takes dem2 when its byte 1 is not 255.
		// Otherwise it takes dem8 when the dem8 pixel is not all zero and its byte 1 is not 255,
		// and otherwise it becomes all zeros.
		for(int i = 0; i < 262144; i += 4) {
			if(dem2array != null && (dem2array[i + 1] & 0xff) != 255) {
				bytes[i] = dem2array[i];
				bytes[i+1] = dem2array[i+1];
				bytes[i+2] = dem2array[i+2];
				bytes[i+3] = dem2array[i+3];
			} else if(dem8array != null && ((dem8array[i] & 0xff) != 0 || (dem8array[i+1] & 0xff) != 0 || (dem8array[i+2] & 0xff) != 0 || (dem8array[i+3] & 0xff) != 0 ) && (dem8array[i+1] & 0xff) != 255) {
				bytes[i] = dem8array[i];
				bytes[i+1] = dem8array[i+1];
				bytes[i+2] = dem8array[i+2];
				bytes[i+3] = dem8array[i+3];
			} else {
				bytes[i] = 0;
				bytes[i+1] = 0;
				bytes[i+2] = 0;
				bytes[i+3] = 0;
			}
		}
		
		return imageProvider.getTile(argb);
	}

	/**
	 * Reads only locally stored tiles. A "dem8" tile is returned as is; failing that, a "dem" tile
	 * is returned after conversion by toFeet; failing both, the result is null. Each alias is
	 * skipped when it is not configured.
	 */
	private TileImage getOldJointDEMTile(int z, int x, int y) throws IOException {		
		MapSource dem8Source = RuntimeProperties.getMapSourceByAlias("dem8");
		if(dem8Source != null) {
			TileImage dem8 = tileProvider.getLocallyStoredTile(dem8Source, null, z, x, y, 1f, false,
					null);
			if(dem8 != null) { return dem8; }
		}
		MapSource demSource = RuntimeProperties.getMapSourceByAlias("dem");
		if(demSource != null) {
			TileImage dem = tileProvider.getLocallyStoredTile(demSource, null, z, x, y, 1f, false,
					null);
			if(dem != null) { return imageProvider.getTile(toFeet(dem.getMatrix())); }
		}
		return null;
	}
	

	/**
	 * Returns the DEM tile's encoded pixels as an image, or null when DEMTile has no data for this
	 * tile.
	 */
	private TileImage getBrowserDEMTile(int z, int x, int y) throws IOException {
		DEMTile dem = DEMTile.getGoogle(z, x, y);
		if(dem == null) { return null; }
		TileImage tile = imageProvider.getTile(dem.getPixels());
		tile.write(false);
		return tile;
	}
	
	/**
	 * In app mode, within the udem zoom range and above its minimum zoom, the parent tile's
	 * hillshade is computed and zoomed in one level, so the detail comes from z-1. Otherwise the
	 * tile's own hillshade is used.
	 */
	private ByteMatrix getOffsetHillshade(String config, int z, int x, int y) throws IOException {
		MapSource dem = RuntimeProperties.getMapSourceByAlias("udem");
		if(z <= dem.getMaxZoom(z, y) && z > dem.getMinZoom()) {
			return getHillshade(config, z-1, (int)Math.floor(x/2), (int)Math.floor(y/2)).zoom(1, x, y);
		} else {
			return getHillshade(config, z, x, y);
		}
	}
	
	/**
	 * Builds a 256 × 91 table of shading bytes, indexed by aspect byte and slope in degrees. The
	 * config is a list of light entries joined by "-", with an optional "m" prefix. Each entry is
	 * an azimuth, then "z" and an altitude (default 45), then optionally "s" and a slope scaling
	 * factor; "315z35s2" reads as azimuth 315, altitude 35, scale 2. Each cell holds the mean
	 * illumination over all entries, scaled to 0–255 and clamped.
	 */
	private byte[][] generateHillshadeLookupTable(String config) {
		if(config.startsWith("m")) { config = config.substring(1); }
		String[] configs = config.split("-");
		
		float[] azimuths = new float[configs.length];
		float[] zeniths = new float[configs.length];
		float[] scaling = new float[configs.length];
		boolean doScaling = false;
		float PI = 3.1415927f;

		for(int i = 0; i < azimuths.length; i++) {
			String[] cfg = configs[i].split("z|s");
			float pico = 2.5f * PI;
			try {
				// The compass azimuth is turned into a math angle as 450° minus the azimuth,
				// wrapped into [0, 2π); for example, 315 becomes 135°.
				azimuths[i] = pico - (Integer.parseInt(cfg[0]) * PI/180f);
				while(azimuths[i] >= 2f *  PI) { azimuths[i] = azimuths[i] - 2f * PI; }
				while(azimuths[i] < 0f) { azimuths[i] = azimuths[i] + 2f * PI; }
				zeniths[i] =  PI/4f;
				// The zenith is 90 minus the altitude. If an entry fails to parse, it keeps the
				// values set before the failure and zero for everything after.
				if(cfg.length > 1) { zeniths[i] = (90 - Integer.parseInt(cfg[1])) * PI / 180f; }
				if(cfg.length > 2) {
					scaling[i] = Float.parseFloat(cfg[2]);
					doScaling = true;
				} else {
					scaling[i] = 1;
				}
			} catch(NumberFormatException nfe) {
			}		
		}

		double[] cosZeniths = new double[azimuths.length];
		double[] sinZeniths = new double[azimuths.length];
		
		for(int i = 0; i < azimuths.length; i++) {
			cosZeniths[i] = Math.cos(zeniths[i]);
			sinZeniths[i] = Math.sin(zeniths[i]);
		}

		byte[][] lookupTable = new byte[256][91];
		for(int aspect = 0; aspect < 256; aspect++) {
			for(int slope = 0; slope < 91; slope++) {
				float slp = slope * PI/180f;
				// Each aspect byte stands for 1.5°, turned around the same way as the azimuths, so
				// byte 60 (90°) wraps to angle 0.
				float asp = 2f * PI - aspect * 1.5f * PI/180f + PI/2f;
				for(; asp >= 2f * PI; asp = asp - 2f * PI);
				for(; asp < 0; asp = asp + 2f * PI);
				
				float cumulative = 0f;
				for(int i = 0; i < azimuths.length; i++) {
					// On flat ground asp is set to the light's azimuth, which makes the azimuth
					// cosine term equal to 1.
					if(slp == 0) { asp = azimuths[i]; }
					float pointslope = slp;
					// With scaling, the slope is exaggerated as atan(tan(slope) × factor); once
					// any entry sets a factor, entries without "s" use factor 1.
					if(doScaling) { pointslope = (float)java.lang.Math.atan(Math.tan(slp) * scaling[i]); }
					cumulative += (float)(cosZeniths[i] * Math.cos(pointslope) + sinZeniths[i] * Math.sin(pointslope) * Math.cos(azimuths[i] - asp));
				}
				// Example: with "m315z35" a flat cell gets round(cos 55° × 255) = 146.
				lookupTable[aspect][slope] = (byte)Math.min(255, Math.max(0, Math.round(cumulative / azimuths.length * 255)));
			}
		}
		
		return lookupTable;
	}
	
	/**
	 * Returns a 256 × 256 shading grid for the tile. Results are cached under a key made of config
	 * and tile coordinates, and lookup tables under the config alone. Above the udem max zoom it
	 * shades the ancestor at that zoom and zooms in; z=16 with max zoom 14 gives factor 4, so
	 * x=1000 maps to 250. A tile with no DEM gets a uniform grid of 146 that is not cached.
	 */
	private ByteMatrix getHillshade(String config, int z, int x, int y) throws IOException {
		
		String hskey = "hillshade-" + config + "-" + z + "-" + x + "-" + y;
		
		Nullable<Serializable> cached = cacheProvider.get(hskey);
		if(cached != null) {
			return (ByteMatrix)cached.get();
		}
		
		MapSource demSource = RuntimeProperties.getMapSourceByAlias("udem");

		int zmax = demSource.getMaxZoom(z, y);
		if(z > zmax) {
			int factor = (int)Math.pow(2, z - zmax);
			ByteMatrix base = getHillshade(config, zmax, (int)Math.floor(x/factor), (int)Math.floor(y/factor));
			ByteMatrix shading = base.zoom(z - zmax, x, y);
			cacheProvider.set("hillshade", hskey, shading);
			return shading;
		}
		
		DEMTile dem = DEMTile.getGoogle(z, x, y);
		if(dem == null) {
			ByteMatrix shading = new ByteMatrix(256, 256);
			shading.clear(146);
			return shading;
		}

		cached = null;
		String ltkey = "hillshadelookup-" + config;
		byte[][] lookupTable = null;
		cached = cacheProvider.get(ltkey);
		if(cached != null) {
			lookupTable = (byte[][])cached.get();
		}
		if(lookupTable == null) {
			lookupTable = generateHillshadeLookupTable(config);
			cacheProvider.set("hillshade", ltkey, lookupTable);
		}

		ByteMatrix shading = new ByteMatrix(256, 256);
		byte[] pixels = dem.getPixels().getArray();
		int i;
		// Byte 1 of each DEM pixel is read as slope in degrees and byte 2 as the aspect byte.
		// Slope 255 gets the uniform value 146, and slopes from 91 to 254 are left unset.
		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				i = 4 * (yp * 256 + xp);
				int slope = pixels[i+1] & 0xff;
				
				if(slope == 255) {
					shading.setValue(xp, yp, 146);
				} else if(slope <= 90) {
					shading.setValue(xp, yp, lookupTable[pixels[i+2] & 0xff][slope]);
				}
			}
		}
		
		cacheProvider.set("hillshade", hskey, shading);
		return shading;
	}

	/**
	 * Colours a DEM tile by a config of patterns separated by "p", and returns null above the udem
	 * max zoom. Each pattern holds range criteria introduced by e (elevation, in meters unless a
	 * value ends in "f"), s (slope), a (aspect), t (canopy) and i (NIR), followed by colours after
	 * c. For each pixel, the first pattern whose criteria all hold sets the colour; pixels that
	 * match no pattern are left unset.
	 */
	private TileImage getShadedDEM(String config, int z, int x, int y) throws IOException {
		MapSource demSource = RuntimeProperties.getMapSourceByAlias("udem");
		
		int zmax = demSource.getMaxZoom(z, y);
		if(z > zmax) { return null; }
		
		String config1 = config;
		if("fixed".equals(config)) { config1 = "s27-29cF5FF0A-F5FF0Aps30-31cFAB700-FAB700ps32-34cFE7900-FE7900ps35-45cFF0000-FF0000ps46-50c8700E1-8700E1ps51-59c0000FF-0000FFps60-90c000000-000000"; }
		if("gradient".equals(config1)) { config1 = "s0-20cFFFFFF-00FF09ps20-28c00FF09-F5FF09ps28-40cF5FF09-FF0000ps40-55cFF0000-0000FFps55-60c0000FF-000000ps60-90c000000-000000"; }
		
		// Criterion letters end the preceding value. indexOf finds these letters anywhere in a
		// pattern, so colour hex must be uppercase; a lowercase a, c or e inside it would be read
		// as a criterion.
		String spliton = "e|s|a|c|t|i";
		
		DEMTile dem = DEMTile.getGoogle(z, x, y);
		RGBTile canopy = null;
		TileImage ir = null;
		TileImage rgb = null;
		
		boolean checkElevation = false;
		boolean checkSlope = false;
		boolean checkAspect = false;

		String[] patterns = config1.split("p");
		// Row i holds pattern i's bounds as pairs: elevation in feet at [0,1], slope at [2,3],
		// aspect at [4,5], canopy at [6,7] and NIR at [8,9]. A null lower bound means that
		// criterion is absent. colors holds the first colour in elements 0–2 and the optional
		// second colour in elements 4–6.
		Integer[][] shading = new Integer[patterns.length][10];
		Integer[][] colors = new Integer[patterns.length][8];
		for(int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i];
			try {
				int elevIndex = pattern.indexOf("e");
				if(elevIndex >= 0) {
					checkElevation = true;
					String[] estr = pattern.substring(elevIndex + 1).split(spliton)[0].split("-");
					int min_sign = 1;
					int max_sign = 1;
					int min_i = 0, max_i = 1;
					// split("-") yields an empty first element for a leading dash, so "e-100-500"
					// gives ["", "100", "500"] and a minimum of -100.
					if(estr[min_i].length() == 0) { // leading dash in negative lower range
						min_sign = -1;
						min_i++;
						max_i++;
					}
					if(estr[max_i].length() == 0) { // negative upper bound, as in "e30--60"
						max_sign = -1;
						max_i++;
					}
					boolean feet = false;
					if(estr[min_i].endsWith("f") || estr[max_i].endsWith("f")) {
						feet = true;
						estr[min_i].replaceAll("f", "");
					}

					// Meter values are converted to feet so they can be compared with
					// getElevationFeet: 100 m becomes 328 ft, while "100f" stays 100.
					shading[i][0] = (int)(feet ? Integer.parseInt(estr[min_i].replaceAll("f","")) : Math.round(Double.parseDouble(estr[min_i]) * 3.2808399)) * min_sign;
					if(estr.length > 0) { shading[i][1] = (int)(feet ? Integer.parseInt(estr[max_i].replaceAll("f","")) : Math.round(Double.parseDouble(estr[max_i]) * 3.2808399)) * max_sign; }
				}
				int sIndex = pattern.indexOf("s");
				if(sIndex >= 0) {
					checkSlope = true;
					String[] sstr = pattern.substring(sIndex + 1).split(spliton)[0].split("-");
					shading[i][2] = Integer.parseInt(sstr[0]);
					shading[i][3] = sstr.length > 1 ? Integer.parseInt(sstr[1]) : shading[i][2];
				}
				int aIndex = pattern.indexOf("a");
				if(aIndex >= 0) {
					checkAspect = true;
					String[] astr = pattern.substring(aIndex + 1).split(spliton)[0].split("-");
					shading[i][4] = Integer.parseInt(astr[0]);
					shading[i][5] = astr.length > 1 ? Integer.parseInt(astr[1]) : shading[i][4];
				}
				int tIndex = pattern.indexOf("t");
				if(tIndex >= 0) {
					// Canopy is fetched once, for the first pattern that needs it: directly within
					// the canopy max zoom, and by averaged overzoom above it.
					if(canopy == null) {
						MapSource canopySource = RuntimeProperties.getMapSourceByAlias("canopy");
						int maxzoom = canopySource.getMaxZoom(z, y);
						if(z <= maxzoom) {
							canopy = RGBTile.getGoogle(canopySource, null, z, x, y);
						} else {
							canopy = RGBTile.getAveragedOverzoomTile(canopySource, config1, z, x, y);
						}
					}
					String[] vstr = pattern.substring(tIndex + 1).split(spliton)[0].split("-");
					shading[i][6] = Integer.parseInt(vstr[0]);
					shading[i][7] = vstr.length > 1 ? Integer.parseInt(vstr[1]) : shading[i][6];
				}
				int nirIndex = pattern.indexOf("i");
				if(nirIndex >= 0) {
					if(rgb == null) { rgb = tileProvider.getTile("n", null, z, x, y, false); }
					if(ir == null) { ir = getNAIPTile(true, z, x, y); }
					String[] istr = pattern.substring(nirIndex + 1).split(spliton)[0].split("-");
					shading[i][8] = Integer.parseInt(istr[0]);
					shading[i][9] = istr.length > 1 ? Integer.parseInt(istr[1]) : shading[i][8];
				}
				int cIndex = pattern.indexOf("c");
				if(cIndex >= 0) {
					String[] cstr = pattern.substring(cIndex + 1).split("-");

					colors[i][0] = Integer.parseInt(cstr[0].substring(0,2),16);
					colors[i][1] = Integer.parseInt(cstr[0].substring(2,4),16);
					colors[i][2] = Integer.parseInt(cstr[0].substring(4,6),16);
					if(cstr.length > 1) {					
						colors[i][4] = Integer.parseInt(cstr[1].substring(0,2),16);
						colors[i][5] = Integer.parseInt(cstr[1].substring(2,4),16);
						colors[i][6] = Integer.parseInt(cstr[1].substring(4,6),16);
					}
				}
			} catch(Exception e) {
				// A malformed pattern keeps whatever bounds were parsed before the error and is
				// still evaluated per pixel.
				System.out.println("invalid DEM shading configuration " + pattern);
			}
		}

		PixelMatrix nirMatrix = ir == null ? null : ir.getMatrix();
		PixelMatrix rgbMatrix = rgb == null ? null : rgb.getMatrix();

		PixelMatrix argb = new PixelMatrix(256, 256);

		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				int elevation = 0, slope = 0, aspect = 0, canopyCoverage = 0, nirAnthro = 0;
				if(dem != null && checkElevation) { elevation = dem.getElevationFeet(xp, yp); }
				if(dem != null && checkSlope) { slope = dem.getSlope(xp, yp); }
				if(dem != null && checkAspect) { aspect = dem.getAspect(xp, yp); }
				if(canopy != null) { canopyCoverage = canopy.read(xp, yp, 3); }
				if(nirMatrix != null && rgbMatrix != null) {
					// Integer division makes nirAnthro 1 where NIR element 1 is at least the RGB
					// one and 0 where it is lower, for element values 0–255.
					nirAnthro = (nirMatrix.getPixel(xp, yp, 1) - rgbMatrix.getPixel(xp, yp, 1) + 256) / 256;
				}				
				for(int i = 0; i < patterns.length; i++) {
					// A slope match also requires non-negative elevation. The two aspect clauses
					// give a plain range when min is below max, and a range that wraps past the
					// top when min is above max; a350-10 matches 350 and over or 10 and under.
					if( (shading[i][0] == null || (shading[i][0] <= elevation && elevation <= shading[i][1])) &&
						(shading[i][2] == null || (shading[i][2] <= slope && slope <= shading[i][3] && elevation >= 0)) &&
						(shading[i][4] == null || (shading[i][5] <= shading[i][4] || (shading[i][4] <= aspect && aspect <= shading[i][5] ))) &&
						(shading[i][4] == null || (shading[i][4] <= shading[i][5] || (shading[i][4] <= aspect || aspect <= shading[i][5] ))) &&
						(shading[i][6] == null || (shading[i][6] <= canopyCoverage && canopyCoverage <= shading[i][7])) &&
						(shading[i][8] == null || (shading[i][8] <= nirAnthro && nirAnthro <= shading[i][9])) &&
						(colors[i][0] != null)) {
						
						if(colors[i][4] == null) {
							argb.setPixel(xp, yp, 255, colors[i][0], colors[i][1], colors[i][2]);
						} else {
							// For a colour pair the offset runs from 1 at the lower bound to 0 at
							// the upper, blending from the first colour to the second. The checks
							// run in the order NIR, canopy, aspect, slope, elevation, so the last
							// present criterion sets the offset. In "gradient",
							// "s0-20cFFFFFF-00FF09" at slope 10 gives offset 0.5, halfway between
							// the two colours.
							double offset = 0.0, d;
							if(shading[i][8] != null) {
								d = shading[i][9] - shading[i][8];
								offset = ((double)shading[i][9] - nirAnthro) / d;
							}
							if(shading[i][6] != null) {
								d = shading[i][7] - shading[i][6];
								offset = ((double)shading[i][7] - canopyCoverage) / d;
							}			
							if(shading[i][4] != null) {
								d = shading[i][5] - shading[i][4];
								offset = ((double)shading[i][5] - aspect) / d;
							}
							if(shading[i][2] != null) {
								d = shading[i][3] - shading[i][2];
								offset = ((double)shading[i][3] - slope) / d;
							}
							if(shading[i][0] != null) {
								d =	shading[i][1] - shading[i][0];
								offset = ((double)shading[i][1] - elevation) / d;
							}
							argb.setPixel(xp, yp, 255, (int)(colors[i][4] * (1-offset) + colors[i][0] * offset),
									(int)(colors[i][5] * (1-offset) + colors[i][1] * offset),
									(int)(colors[i][6] * (1-offset) + colors[i][2] * offset));
						}
						break;
					}
				}
			}
		}
		
		return imageProvider.getTile(argb);
	}

	/**
	 * Scales the first three bytes at i by level: toward black normally, toward white in dark
	 * mode; byte i+3 is left unchanged. Level 0.8 turns 200 into 160, or in dark mode turns 100
	 * into 131.
	 */
	private void darkenAt(byte[] bytes, int i, boolean dark, float level) {
		if(dark) {
			bytes[i] = (byte)(255f - (255 - (bytes[i] & 0xff)) * level);
			bytes[i+1] = (byte)(255f - (255 - (bytes[i+1] & 0xff)) * level);
			bytes[i+2] = (byte)(255f - (255 - (bytes[i+2] & 0xff)) * level);
		} else {
			bytes[i] = (byte)((bytes[i] & 0xff) * level);
			bytes[i+1] = (byte)((bytes[i+1] & 0xff) * level);
			bytes[i+2] = (byte)((bytes[i+2] & 0xff) * level);
		}		
	}

	/**
	 * Multiplies the texture in place by the shading and returns that same texture. Each shading
	 * value v becomes v/256, inverted in dark mode, then mixed as level × multiplier + (1 −
	 * multiplier). Multiplier 0 leaves the texture unchanged, and v=128 with multiplier 0.4 gives
	 * 0.8.
	 */
	private TileImage addEnhancedRelief(TileImage texture, ByteMatrix shading, boolean dark, float multiplier) {
		// A 512-wide texture is treated as hidpi, so each shading cell covers a 2 × 2 block of
		// texture pixels.
		boolean hidpi = texture.getWidth() == 512;
		PixelMatrix argb = texture.getMatrix();
		byte[] bytes = argb.getArray();
		int i, i1;
		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				float level = (float)shading.getValue(xp, yp) / 256f;
				if(dark) { level = 1 - level; }
				level = Math.max(0, Math.min(1, level * (multiplier) + (1 - multiplier)));
				
				if(hidpi) {
					i = (yp * 2 * 512 + xp * 2) * 4;
					darkenAt(bytes, i, dark, level);
					darkenAt(bytes, i+4, dark, level);
					i1 = ((yp * 2 + 1) * 512 + xp * 2) * 4;
					darkenAt(bytes, i1, dark, level);
					darkenAt(bytes, i1+4, dark, level);
				} else {
					i = (yp * 256 + xp) * 4;
					darkenAt(bytes, i, dark, level);
				}
			}
		}
		
		texture.notifyPixelMatrixUpdated();

		return texture;
	}

	/**
	 * Computes the hillshade on the IO scheduler while the texture Single runs, then zips the two
	 * and blocks. Every failure surfaces as an IOException from the final get. Rx errors in the
	 * hillshade and combine stages are replaced with those stages' own messages.
	 */
	public TileImage addEnhancedRelief(Single<IOExceptionable<TileImage>> textureSingle, final String cfg, final boolean dark, final float multiplier, final int z, final int x, final int y) throws IOException {
		Single<IOExceptionable<ByteMatrix>> shadingSingle = Single.fromCallable(new Callable<IOExceptionable<ByteMatrix>>() {
			@Override
			public IOExceptionable<ByteMatrix> call() {
				try {
					// App mode uses the parent-tile hillshade from getOffsetHillshade, as the
					// synchronous overload does.
					if(RuntimeProperties.isApp()) {
						return new IOExceptionable<ByteMatrix>(getOffsetHillshade(cfg, z, x, y));
					} else {
						return new IOExceptionable<ByteMatrix>(getHillshade(cfg, z, x, y));
					}
				} catch (IOException e) {
					return new IOExceptionable<ByteMatrix>(e);
				}
			}
		}).onErrorReturnItem(new IOExceptionable<ByteMatrix>(new IOException("Error getting hillshade"))).subscribeOn(Schedulers.io());

		return Single.zip(textureSingle, shadingSingle, new BiFunction<IOExceptionable<TileImage>, IOExceptionable<ByteMatrix>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<TileImage> texture, IOExceptionable<ByteMatrix> shading) {
				try {
					return new IOExceptionable<TileImage>(addEnhancedRelief(texture.get(), shading.get(), dark, multiplier));
				} catch (IOException e) {
					return new IOExceptionable<TileImage>(e);
				}
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("error applying shaded relief"))).blockingGet().get();
	}
	/**
	 * Synchronous counterpart of the Single overload, used by getCombinedTile; it modifies overlay
	 * and returns it.
	 */
	public TileImage addEnhancedRelief(TileImage overlay, String cfg, boolean dark, float multiplier, int z, int x, int y) throws IOException {
		ByteMatrix shading;
		if(RuntimeProperties.isApp()) {
			shading = getOffsetHillshade(cfg, z, x, y);
		} else {
			shading = getHillshade(cfg, z, x, y);
		}
		return addEnhancedRelief(overlay, shading, dark, multiplier);
	}
	
	/**
	 * Renders the hillshade as an opaque grey tile, with the shading value in all three colour
	 * elements.
	 */
	private TileImage getCustomRelief(String config, int z, int x, int y) throws IOException {
		ByteMatrix shading = getHillshade(config, z, x, y);
		PixelMatrix argb = new PixelMatrix(256, 256);
		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				int level = shading.getValue(xp, yp);				
				argb.setPixel(xp, yp, 255, level, level, level);
			}
		}		
		return imageProvider.getTile(argb);
	}
	
	/**
	 * Builds a composite topo tile from up to four "-"-separated parts: base layer, base opacity
	 * percent, relief percent and markup layers, the last kept whole by the split limit. For
	 * example, "w-100-20-h22-a21-r34-p21" gives markup "h22-a21-r34-p21" on a white base with 20%
	 * relief. Base and markup render at the same time on the IO scheduler and are zipped, and
	 * relief is applied last.
	 */
	private TileImage getCustomTopoTile(final String code, final boolean dark, final int z, final int x, final int y, final float scale, final boolean hidpi) throws IOException {	
		final String[] parts = code.split("-", 4);
		
		// Outside upstream mode the mapnik zoom is capped at the zoom that matches zoom 16's
		// nominal resolution at this tile's latitude; null means no cap.
		final Integer maxMapnikZoom = RuntimeProperties.isUpstream() ? null :
				WebMercator.getZoomForResolutionAndLatitude(
				(float)WebMercator.NominalResolutionForZoom(EOX_MAX_ZOOM + 2),
				WebMercator.GoogleTileCenterLat(z, y)
				);

		final boolean clear = "clear".equals(parts[0]);
		final float baseMultiplier = Integer.parseInt(parts[1]) / 100f;
		
		Single<IOExceptionable<TileImage>> baseSingle = Single.fromCallable(new Callable<IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> call() {
				TileImage base, degraded;
				try {
					// A clear base stays as the image provider creates it; every other base is
					// painted dark grey in dark mode and white otherwise.
					base = imageProvider.getTile(256);
					if(!clear) {
						if(dark) {
							base.clear(255, 90, 90, 90);
						} else {
							base.clear(255, 255, 255, 255);
						}
					}

					// Bases "w", "ws" and "clear" have no texture layer; every other base gets its
					// layer drawn over it at the base opacity.
					if(!"w".equals(parts[0]) && !"ws".equals(parts[0]) && !clear) {
						degraded = imageProvider.getTile(256);
						try {
							if("cs".equals(parts[0]) || "hs".equals(parts[0])) {
								// In app mode above zoom 5 the canopy layer comes from the parent
								// tile, zoomed in one level at the child's offset within it.
								if(RuntimeProperties.isApp() && z > 5) {
									degraded = tileProvider.zoom(
										imageProvider.getTile(RGBTile.getGoogle(
												RuntimeProperties.getMapSourceByAlias("cs"),
												null, dark, z-1, (int)Math.floor(x/2), (int)Math.floor(y/2)).getMatrix()),
												1,
												x - ((int)Math.floor(x/2)*2), y - ((int)Math.floor(y/2)*2)
									); 
								} else {
									degraded = imageProvider.getTile(RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("cs"), null, dark, z, x, y).getMatrix());
								}
							} else if("is".equals(parts[0])) {
								degraded = getNAIPNIRTile(z, x, y);
							} else {
								degraded = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias(parts[0]), null, z, x, y, false);
							}
						} catch(IOException e) {
							// Outside upstream mode a failed layer is dropped, and the blank tile
							// created above is drawn in its place.
							maybeSuppressTopoError(e);
						} catch(RuntimeException e) {
							maybeSuppressTopoError(e);
						}

						// For "hs" the layer is drawn at half opacity over hybrid imagery, and
						// that result replaces it whenever imagery exists.
						if("hs".equals(parts[0])) {
							TileImage tile = getHybridImageryTile(z, x, y, false, false);
							if(tile != null) {
								tile.draw(degraded, 0.5f);
								degraded = tile;
							}
						}

						base.draw(degraded, baseMultiplier);
					}
					
					degraded = null;
					if(parts.length > 3) {
						boolean imagery = "n".equals(parts[0]) || "usi".equals(parts[0]) || clear;
						boolean subalpine_orange = false;
						boolean woodlands = "ws".equals(parts[0]);
						String[] auxlayers = parts[3].split("-");
						// An aux layer that starts with "a" and has "p" as its fourth character,
						// such as "a21p", turns on subalpine darkening from zoom 12.
						for(String auxlayer : auxlayers) {
							String key = auxlayer.substring(0,1);
							if("a".equals(key)) {
								if(z >= 12 && auxlayer.length() > 3 && "p".equals(auxlayer.substring(3,4))) {
									subalpine_orange = true;
								}
							}
						}
						// From zoom 10 the mapnik "baseline/wp" tile drives two per-pixel edits.
						// Woodland pixels, with elements 0 and 2 above 32, are set to white
						// blended toward (98,158,63) by the base opacity; 0.6 gives red 160.
						// Subalpine pixels, with element 1 below 100, are darkened to 0.9 (0.85
						// over imagery bases) or, on a clear base, set to a faint black.
						if(z >= 10 && (woodlands || subalpine_orange)) {
							TileImage baseline_overlay = tileProvider.getTile(
								RuntimeProperties.getMapSourceByAlias("mapnik"),
								"baseline/wp", false, z, x, y, 1f, false,
								maxMapnikZoom
							);

							if(baseline_overlay != null) {
								PixelMatrix baseline_pixels = baseline_overlay.getMatrix();
								PixelMatrix pixels = base.getMatrix();
								int[] decoded = new int[4];
								int[] baseValue = new int[4];
								for(int px = 0; px < 256; px++) {
									for(int py = 0; py < 256; py++) {
										baseline_pixels.getPixel(px, py, decoded);
										if(woodlands && (decoded[0] > 32 && decoded[2] > 32)) {
											// blend the woodland green into the base by the base multiplier
											pixels.setPixel(px, py, 255,
													(int)((1f - baseMultiplier) * 255f + 98f * baseMultiplier),
													(int)((1f - baseMultiplier) * 255f + 158f * baseMultiplier),
													(int)((1f - baseMultiplier) * 255f + baseMultiplier * 63f));
										}
										if(z >= 12 && subalpine_orange && baseline_pixels.getPixel(px, py, 1) < 100) {
											float multiplier = 0.9f;
											if(imagery) {
												multiplier = 0.85f;
											}
											if(clear) {
												pixels.setPixel(px, py, 32, 0, 0, 0);
											} else {
												pixels.getPixel(px, py, baseValue);
												pixels.setPixel(px, py, 255,
														(int)(baseValue[1] * multiplier),
														(int)(baseValue[2] * multiplier),
														(int)(baseValue[3] * multiplier)
												);
											}
										}
									}
								}
							}
							base.notifyPixelMatrixUpdated();
						}
					}
				} catch(IOException e) {
					return new IOExceptionable<TileImage>(e);
				}

				return new IOExceptionable<TileImage>(base);
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error generating MapBuilder base"))).subscribeOn(Schedulers.io());
		

		Single<IOExceptionable<TileImage>> markupSingle = Single.fromCallable(new Callable<IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> call() {
				try {
					if(parts.length > 3) {
						// The markup layer string becomes the mapnik config "topo/" plus parts[3],
						// fetched at the requested scale and DPI under the same zoom cap as the
						// base.
						return new IOExceptionable<TileImage>(tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "topo/" + parts[3], false, z, x, y, scale, hidpi, maxMapnikZoom));
					}
				} catch (IOException e) {
					return new IOExceptionable<TileImage>(e);
				}
				// null here is data, not error: no markup layers were requested
				return new IOExceptionable<TileImage>();
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error generating MapBuilder markup"))).subscribeOn(Schedulers.io());

		Single<IOExceptionable<TileImage>> composite = Single.zip(baseSingle, markupSingle, new BiFunction<IOExceptionable<TileImage>, IOExceptionable<TileImage>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<TileImage> baseWrapper, IOExceptionable<TileImage> markupWrapper) throws Exception {

				// Dark markup is nightified before drawing. In hidpi the base is upscaled and the
				// markup drawn at hidpi; otherwise the markup is reduced to low DPI.
				TileImage markup = markupWrapper.get();
				if(dark && markup != null) {
					markup = tileProvider.nightify(markup);
				}

				TileImage base = baseWrapper.get();
				if(markup != null) {
					if(hidpi) {
						base = base.toHiDPI();
						base.draw(markup.toHiDPI(), 1f);
					} else {
						base.draw(markup.toLoDPI(), 1f);
					}
				}

				return new IOExceptionable<TileImage>(base);
			}
		}).onErrorReturnItem(new IOExceptionable<TileImage>(new IOException("Error combining MapBuilder tile"))).subscribeOn(Schedulers.io());

		// Relief uses the fixed light "m315z35" at parts[2] percent. If relief fails outside
		// upstream mode, the unshaded composite is returned instead; blockingGet then subscribes
		// again, so base and markup are rendered anew.
		if(Integer.parseInt(parts[2]) != 0) {
			try {
				String cfg = "m315z35";
				float multiplier = Integer.parseInt(parts[2]) / 100f;
				return addEnhancedRelief(composite, cfg, dark, multiplier, z, x, y);
			} catch(IOException e) {
				maybeSuppressTopoError(e);
			} catch (RuntimeException e) {
				maybeSuppressTopoError(e);
			}
		}

		return composite.blockingGet().get();
	}

	/**
	 * Rethrows only in upstream mode; elsewhere the error is swallowed and the caller carries on.
	 */
	private void maybeSuppressTopoError(IOException e) throws IOException {
		if(RuntimeProperties.isUpstream()) { throw e; }
	}

	private void maybeSuppressTopoError(RuntimeException e) throws RuntimeException {
		if(RuntimeProperties.isUpstream()) { throw e; }
	}

	private TileImage getParcelCoverageTile(String code, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "parcel/c", z, x, y, scale, hidpi);
	}

	/**
	 * Starts from the mapnik "parcel/l" layer, then draws "parcel/a", "parcel/o" and "parcel/n"
	 * over it for each letter the code contains. Each letter counts only past the first character,
	 * since indexOf must exceed 0.
	 */
	private TileImage getParcelTile(String code, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		TileImage base = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "parcel/l", z, x, y, scale, hidpi);
		
		if(code.indexOf("a") > 0) {
			base.draw(tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "parcel/a", z, x, y, scale, hidpi), 1f);
		}
		if(code.indexOf("o") > 0) {
			base.draw(tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "parcel/o", z, x, y, scale, hidpi), 1f);
		}
		if(code.indexOf("n") > 0) {
			base.draw(tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "parcel/n", z, x, y, scale, hidpi), 1f);
		}
		return base;
	}
	
	/**
	 * A code with a dash after its first character is split into a style owner and a style id and
	 * fetched without caching; any other code is a tileset id and is fetched with caching. Both
	 * requests ask for the double-resolution image, which is reduced to low DPI unless hidpi.
	 */
	private TileImage getMapboxTile(String code, int z, int x, int y, boolean hidpi) throws IOException {
		boolean cache = false;
		String url;
		if(code != null && code.indexOf("-") > 0) {
			String[] parts = code.split("-");
			url = "https://api.mapbox.com/styles/v1/" + parts[0] + "/" + parts[1] + "/tiles/256/" + z + "/" + x + "/" + y + "@2x?tilesize=256&access_token=" + mapboxToken;
		} else {
			cache = true;
			url = "https://api.mapbox.com/v4/" + code + "/" + z + "/" + x + "/" + y + "@2x.png256?access_token=" + mapboxToken;
		}
		byte[] bytes = tileProvider.getRemoteImageBytes(url, 0, cache, false);
		TileImage image = imageProvider.getTile(bytes);
		if(!hidpi) { image = image.toLoDPI(); }
		return image;		
	}
	
	/**
	 * Builds a one-off source from the "mbox" source's template, type and hidpi setting, with base
	 * and min zoom at z and the given max zoom. It then fetches config "mapbox.satellite" through
	 * that source.
	 */
	private TileImage getMapboxSatelliteTile(int z, int x, int y, boolean hidpi, int maxzoom) throws IOException {
		MapSource mbox = RuntimeProperties.getMapSourceByAlias("mbox");
		MapSource source = new MapSource();
		source.setAlias("mboxsatellite");
		source.setBaseZoom(z);
		source.setMaxZoom(maxzoom);
		source.setMinZoom(z);
		source.setHidpi(mbox.getHidpi());
		source.setTemplate(mbox.getTemplate());
		source.setType(mbox.getType());
		return tileProvider.getTile(source, "mapbox.satellite", z, x, y, hidpi);
	}

	/**
	 * Composites locally stored NAIP imagery over the general imagery tile.  If the NAIP composite
	 * is already complete, it is returned on its own.
	 */
	private TileImage getHybridImageryTile(int z, int x, int y, boolean hidpi, boolean mapbox) {
		TileImage tile = null;

		PixelMatrix pixels = null;
		boolean complete = false;
		// Only locally stored NAIP from NAIP_START_YEAR to NAIP_END_YEAR_2 is used, and any
		// IOException is swallowed so imagery is still tried.
		try {
			Pair<Boolean, PixelMatrix> result = getNAIPTilePixels(NAIP_END_YEAR_2, NAIP_START_YEAR, false, z, x, y, true);
			pixels = result.getSecond();
			// In hidpi the NAIP composite is upscaled to match the 512-pixel imagery tile it will
			// be filled from.
			if(hidpi && pixels != null) { pixels = imageProvider.getTile(pixels).toHiDPI().getMatrix(); }
			complete = result.getFirst();
		} catch(IOException e) { }
		if(complete) {
			return imageProvider.getTile(pixels);
		}

		try {
			tile = getImageryTile(z, x, y, hidpi, mapbox);
		} catch (IOException e) { }

		if(pixels == null) { return tile; }
		// Imagery fills only the NAIP pixels that are still clear, so NAIP stays on top; a null
		// imagery tile leaves those pixels transparent.
		if(tile != null) { compositeNAIPTile(pixels, tile, false); }
		return imageProvider.getTile(pixels);
	}

	/**
	 * Loads the globalimagery tile where the max zoom tree shows coverage.  Unless all neighbors are
	 * present, a mapbox satellite tile (or, failing that, an overzoomed globalimagery tile) is loaded
	 * and the globalimagery tile is laid over its black pixels.
	 */
	private TileImage getImageryTile(int z, int x, int y, boolean hidpi, boolean mapbox) throws IOException {
		TileImage tile = null;

		// 1st attempt to draw globalimagery tile
		MapSource globalImagerySource;
		int maxZoom;
		boolean globalImageryTileExists;
		try {
			globalImagerySource = RuntimeProperties.getMapSourceByAlias("globalimagery");

			// look up the deepest zoom the max zoom tree has for this tile
			if(z <= 14 && hidpi) {
				// hidpi tiles need coverage one zoom level deeper
				maxZoom = maxZoomTreeProvider.getMaxZoom(globalImagerySource.getAlias(), null, z + 1, x * 2, y * 2);
				// Example: z=12, x=5, y=9 in hidpi asks the tree about tile 13/10/18.
				globalImageryTileExists = maxZoom >= z + 1;
			} else {
				maxZoom = maxZoomTreeProvider.getMaxZoom(globalImagerySource.getAlias(), null, z, x, y);
				globalImageryTileExists = maxZoom >= z;
			}
			if(globalImageryTileExists) {
				tile = tileProvider.getTile(globalImagerySource, null, z, x, y, hidpi);

				// The globalimagery tile is returned alone only when the tree reports all
				// neighbours present.
				if(maxZoomTreeProvider.allNeighborsPresent(z, x, y, hidpi, "globalimagery", null)) {
					return tile;
				}
			}
		} catch (MaxZoomTreeParseException e) {
			// A tree parse failure skips both coverage checks and the mapbox and overzoom paths.
			e.printStackTrace();

			// fall back to a plain globalimagery tile
			MapSource source = RuntimeProperties.getMapSourceByAlias("globalimagery");
			return tileProvider.getTile(source, null, z, x, y, hidpi);
		}

		// 2nd attempt: mapbox satellite tile, up to zoom 19
		TileImage overlay = null;
		try {
			if(mapbox) {
				overlay = getMapboxSatelliteTile(z, x, y, hidpi, 19);
			} else {
				// Throwing here sends non-mapbox requests straight into the overzoom branch.
				throw new IOException("MapBox not supported for this tile request");
			}
		} catch(IOException e) {
            // time to overzoom
			if(globalImageryTileExists) {
				// When globalimagery was found, the overzoom source level becomes the zoom
				// matching EOX_MAX_ZOOM's resolution at this latitude, capped at z, replacing the
				// tree's value.
				maxZoom = Math.min(z, WebMercator.getZoomForResolutionAndLatitude(
						(float)WebMercator.NominalResolutionForZoom(EOX_MAX_ZOOM),
						WebMercator.GoogleTileCenterLat(z, y)));
			}

			// Example: z=17 and maxZoom 14 give dz=3, so x=100005 becomes ancestor x2=12500 with
			// offset dx=5 within it.
			int dz = z - maxZoom;
			int x2 = x >> dz;
			int y2 = y >> dz;
			overlay = tileProvider.getTile(globalImagerySource, null, maxZoom, x2, y2, false);

			// zoom the maxzoom parent if exists
			if(overlay != null) {
				int dx = x - (x2 << dz);
				int dy = y - (y2 << dz);
				if(hidpi) {
					// The ancestor is upscaled before zooming so the zoomed result comes out at
					// hidpi size.
					overlay = overlay.toHiDPI();
				}
				overlay = tileProvider.zoom(overlay, dz, dx, dy);
			}
		}

		// if we have ONLY globalimagery tile, return it immediately, but otherwise composite the two before returning
		if (overlay == null) { return tile; }
		if(tile != null) {
			overlay.overwriteBlackPixels(tile);
		}
		return overlay;
	}

	/**
	 * Merges two land-cover tiles. The "nlcd" value is used where it is non-zero; otherwise the
	 * "nlcd2" value is translated by the switch, so 4 becomes 41, and unknown or missing values
	 * become 0. The value fills all four elements, and the tile is marked single-channel.
	 */
	private TileImage jointnlcd(int z, int x, int y) throws IOException {
		RGBTile nlcd1 = RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("nlcd"), null, z, x, y);
		RGBTile nlcd2 = RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("nlcd2"), null, z, x, y);
		
		if(nlcd1 == null && nlcd2 == null) {
			return null;
		}
		
		PixelMatrix argb = new PixelMatrix(256, 256);

		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				int nlcd1Value = 0, nlcd2Value = 0;
				if(nlcd1 != null) {
					nlcd1Value = nlcd1.read(xp, yp)[0];
				}
				if(nlcd1Value == 0) {
					if(nlcd2 != null) {
						nlcd2Value = nlcd2.read(xp, yp)[0];
					}
					
					// map nlcd2 classes onto nlcd1 classes
					nlcd1Value = 0;
					switch(nlcd2Value) {
					case 1: nlcd1Value = 42; break;
					case 2: nlcd1Value = 42; break;
					case 3: nlcd1Value = 42; break;
					case 4: nlcd1Value = 41; break;
					case 5: nlcd1Value = 41; break;
					case 6: nlcd1Value = 43; break;
					case 7: nlcd1Value = 52; break;
					case 8: nlcd1Value = 52; break;
					case 9: nlcd1Value = 71; break;
					case 10: nlcd1Value = 71; break;
					case 11: nlcd1Value = 73; break;
					case 12: nlcd1Value = 74; break;
					case 13: nlcd1Value = 31; break;
					case 14: nlcd1Value = 95; break;
					case 15: nlcd1Value = 82; break;
					case 16: nlcd1Value = 31; break;
					case 17: nlcd1Value = 22; break;
					case 18: nlcd1Value = 11; break;
					case 19: nlcd1Value = 12; break;
					default: nlcd1Value = 0;
					}
				}
				argb.setPixel(xp, yp, nlcd1Value, nlcd1Value, nlcd1Value, nlcd1Value);
			}
		}
		TileImage tile = imageProvider.getTile(argb);
		tile.setChannels(1);
		return tile;
	}

	/**
	 * No overzoom here: the result is null wherever the tree shows no coverage at z.
	 */
	private TileImage getInternalNLCDTile(int z, int x, int y) throws IOException {
		return getZoomTreeBackedTile("nlcd", z, x, y, false);
	}

	private TileImage getInternalCanopyTile(int z, int x, int y) throws IOException {
		return getZoomTreeBackedTile("canopy", z, x, y, false);
	}

	/**
	 * Maps each pixel to colors[type][coverage]. Coverage is canopy element 0, with values above
	 * 100 treated as 0. Type is row 1 for land-cover 43, row 2 for 41, and row 0 otherwise, when
	 * there is no land-cover tile, or when a land-cover read is out of range. A table passed with
	 * a land-cover tile needs three rows; the night table has one row and is passed without one.
	 */
	private PixelMatrix buildCanopyShading(RGBTile canopy, RGBTile nlcd, byte[][][] colors) {
		PixelMatrix argb = new PixelMatrix(256, 256);
		int coverage, type, colorIndex;
		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				coverage = canopy.read(xp, yp, 0);
				if(coverage > 100) { coverage = 0; }
				colorIndex = 0;
				try {
					type = nlcd == null ? 0 : nlcd.read(xp, yp, 0);
					if(type == 43) { colorIndex = 1; }
					if(type == 41) { colorIndex = 2; }
				} catch(ArrayIndexOutOfBoundsException e) { }
				argb.setPixel(xp, yp, 255, colors[colorIndex][coverage][0] & 0xff, colors[colorIndex][coverage][1] & 0xff, colors[colorIndex][coverage][2] & 0xff);
			}
		}

		return argb;
	}
	
	/**
	 * Above the canopy max zoom it returns an averaged overzoom of the "cs" source. Otherwise
	 * canopy loads on the IO scheduler after the coverage check, while land cover loads on the
	 * subscribing thread because that Single has no subscribeOn. Shading happens in the zip, and
	 * missing coverage yields a blank 256 tile.
	 */
	private TileImage canopyshade(int z, int x, int y) throws IOException {
		MapSource canopySource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		
		if(z > canopySource.getMaxZoom(z, y)) {
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(RuntimeProperties.getMapSourceByAlias("cs"), null, false, z, x, y));
		}

		Single<IOExceptionable<RGBTile>> canopySingle = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			@Override
			public IOExceptionable<RGBTile> call() {
				try {
					if(checkCoverage(canopySource, null, z, x, y)) {
						return new IOExceptionable<RGBTile>(RGBTile.getGoogle(canopySource, null, z, x, y));
					} else {
						return new IOExceptionable<RGBTile>();
					}
				}catch(IOException e) {
					return new IOExceptionable<RGBTile>(e);
				}
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>(new IOException("Error fetching canopy tile"))).subscribeOn(Schedulers.io());

		Single<IOExceptionable<RGBTile>> nlcdSingle = Single.fromCallable(new Callable<IOExceptionable<RGBTile>>() {
			@Override
			public IOExceptionable<RGBTile> call() throws IOException {
				return new IOExceptionable<RGBTile>(RGBTile.getGoogle(RuntimeProperties.getMapSourceByAlias("nlcdinternal"), null, z, x, y));
			}
		}).onErrorReturnItem(new IOExceptionable<RGBTile>(new IOException("Error fetching nlcd tile")));

		TileImage image = Single.zip(canopySingle, nlcdSingle, new BiFunction<IOExceptionable<RGBTile>, IOExceptionable<RGBTile>, IOExceptionable<TileImage>>() {
			@Override
			public IOExceptionable<TileImage> apply(IOExceptionable<RGBTile> canopyWrapper, IOExceptionable<RGBTile> nlcdWrapper) throws Exception {
				RGBTile canopy = canopyWrapper.get();
				RGBTile nlcd = nlcdWrapper.get();
				if(canopy == null) {
					return new IOExceptionable<TileImage>();
				}
				// Double-checked creation: the table is filled in a local array and published with
				// one volatile write, so readers never see it half built. Each type's row fades
				// from white toward its base colour by coverage; row 0 at coverage 50 is
				// (173,198,155).
				if(LayerProvider.this.canopyColors == null) {
					synchronized(LayerProvider.this.canopyColorMutex) {
						if(LayerProvider.this.canopyColors == null) {
							byte[][][] tmpColors = new byte[3][101][3];
							int[][] base= {{90, 140, 55}, {105, 155, 50}, {120, 170, 45}};
							for(int type = 0; type < base.length; type++) {
								for(int coverage = 0; coverage <=100; coverage++) {
									tmpColors[type][coverage][0] = (byte)LayerProvider.this.combineSingleChannel(255, base[type][0], coverage / 100f);
									tmpColors[type][coverage][1] = (byte)LayerProvider.this.combineSingleChannel(255, base[type][1], coverage / 100f);
									tmpColors[type][coverage][2] = (byte)LayerProvider.this.combineSingleChannel(255, base[type][2], coverage / 100f);
								}
							}
							LayerProvider.this.canopyColors = tmpColors;
						}
					}
				}
				PixelMatrix argb = LayerProvider.this.buildCanopyShading(canopy, nlcd, LayerProvider.this.canopyColors);
				return new IOExceptionable<TileImage>(LayerProvider.this.imageProvider.getTile(argb));
			}
		}).blockingGet().get();

		return image != null ? image : imageProvider.getTile(256);
	}
	
	/**
	 * Night variant: there is no land-cover split, and colours fade from black toward (105,155,50)
	 * at coverage/300, so full coverage gives (35,52,17). Unlike the day version, a missing canopy
	 * tile throws.
	 */
	private TileImage nightCanopyShade(int z, int x, int y) throws IOException {
		MapSource canopySource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		if(z > canopySource.getMaxZoom(z, y)) {
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(RuntimeProperties.getMapSourceByAlias("cs"), null, true, z, x, y));
		}
		RGBTile canopy = null;
		if(checkCoverage(canopySource, null, z, x, y)) {
			canopy = RGBTile.getGoogle(canopySource, null, z, x, y);
		}
		if(canopy == null) { throw new IOException("Error fetching canopy tile"); }
		if(nightCanopyColors == null) {
			synchronized(canopyColorMutex) {
				if(nightCanopyColors == null) {
					byte[][][] tmpColors = new byte[1][101][3];
					int[][] base= {{105, 155, 50}};
					for(int type = 0; type < base.length; type++) {
						for(int coverage = 0; coverage <=100; coverage++) {
							tmpColors[type][coverage][0] = (byte)combineSingleChannel(0, base[type][0], coverage / 300f);
							tmpColors[type][coverage][1] = (byte)combineSingleChannel(0, base[type][1], coverage / 300f);
							tmpColors[type][coverage][2] = (byte)combineSingleChannel(0, base[type][2], coverage / 300f);
						}
					}
					nightCanopyColors = tmpColors;
				}
			}
		}
		PixelMatrix argb = buildCanopyShading(canopy, null, nightCanopyColors);
		return imageProvider.getTile(argb);
	}
	
	/**
	 * cfg is two or three six-digit hex colours separated by "-". They are used for land-cover
	 * types other than 41, for 41, and for 43, with the third defaulting to the average of the
	 * first two. Above the canopy max zoom it overzooms a dynamic "csc" source with max zoom 12.
	 */
	private TileImage customCanopyShade(String cfg, int z, int x, int y) throws IOException {
		MapSource canopySource = RuntimeProperties.getMapSourceByAlias("canopyinternal");
		if(z > canopySource.getMaxZoom(z, y)) {
			MapSource source = new MapSource();
			source.setAlias("csc");
			source.setTemplate("/tile/csc_{V}/{Z}/{X}/{Y}.png");
			source.setMaxZoom(12);
			source.setDynamic(true);
			return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(source, cfg, false, z, x, y));
		}
		RGBTile canopy = null;
		if(checkCoverage(canopySource, null, z, x, y)) {
			canopy = RGBTile.getGoogle(canopySource, null, z, x, y);
		}


		MapSource nlcdSource = RuntimeProperties.getMapSourceByAlias("nlcdinternal");
		RGBTile nlcd = RGBTile.getGoogle(nlcdSource, null, z, x, y);
		// With neither tile a blank 256 tile is returned; with only land cover, every pixel takes
		// the estimate below.
		if(canopy == null && nlcd == null) { return imageProvider.getTile(256); }
		
		String[] parts = cfg.split("-");
		
		String str = parts[0];
		int[] ev = { 255, Integer.parseInt(str.substring(0,2), 16), Integer.parseInt(str.substring(2,4), 16), Integer.parseInt(str.substring(4,6), 16) };
		str = parts[1];
		int[] de = { 255, Integer.parseInt(str.substring(0,2), 16), Integer.parseInt(str.substring(2,4), 16), Integer.parseInt(str.substring(4,6), 16) };
		int[] mix = combineARGB(ev, de, 0.5f);
		if(parts.length > 2) { 
			str = parts[2];
			mix = new int[] { 255, Integer.parseInt(str.substring(0,2), 16), Integer.parseInt(str.substring(2,4), 16), Integer.parseInt(str.substring(4,6), 16) };
		}
		
		PixelMatrix argb = new PixelMatrix(256, 256);
		int[] bgColor = {255, 255, 255, 255};

		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				// Without canopy, coverage 127 forces the estimate. Values over 100 are replaced
				// by the mean over a 3 × 3 land-cover window, clipped at the edges, where each
				// cell of class 41–43 adds 60. A full forest window gives 60, three of nine give
				// 20, and a corner with all four gives 60.
				int coverage = canopy == null ? 127 : canopy.read(xp, yp)[0];
				if(coverage > 100) {
					coverage = 0;
					if(nlcd != null) {
						int boost = 60;
						int count = 0;
						for(int xx1 = Math.min(1, xp) * -1; xx1 <= Math.min(255 - xp, 1); xx1++) {
							for(int yy1 = Math.min(1, yp) * -1; yy1 <= Math.min(255 - yp, 1); yy1++) {
								int nlcdvalue = nlcd.read(xp + xx1, yp + yy1)[0];
								count++;
								if(nlcdvalue >= 41 && nlcdvalue <= 43) { coverage += boost; }
							}
						}
						coverage = coverage / count;
					}
				}
				int type = nlcd == null ? 0 : nlcd.read(xp, yp)[0];
				int[] color = ev;
				if(type == 41) { color = de; }
				if(type == 43) { color = mix; }
				// Each pixel blends from white to its type colour by coverage/100.
				argb.setPixel(xp, yp, combineARGB(bgColor, color, coverage/100f));
			}
		}

		return imageProvider.getTile(argb);
	}
	
	/**
	 * Recolours land-cover classes with a fixed palette: 0 becomes transparent, each listed class
	 * gets an opaque colour, and any other class becomes opaque black. A missing source tile gives
	 * a blank 256 tile.
	 */
	private TileImage nlcdshade(int z, int x, int y) throws IOException {
		TileImage tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("nlcdinternal"), null, z, x, y, false);
		if(tile == null) {
			return imageProvider.getTile(256);
		}
		
		PixelMatrix sourceMatrix = tile.getMatrix();
		PixelMatrix shadedARGB = new PixelMatrix(256, 256);
		int level;
		int[] argb = new int[4];
		for(int xp = 0; xp < 256; xp++) {
			for(int yp = 0; yp < 256; yp++) {
				level = sourceMatrix.getPixel(xp, yp, 0);
				switch(level) {
				case 0: argb = new int[] {0, 0, 0, 0}; break;
				case 1: argb = new int[] {255, 0, 249, 0}; break;
				case 11: argb = new int[] {255, 71, 107, 160}; break;
				case 12:  argb = new int[] {255, 209, 221, 249}; break;
				case 21: argb = new int[] {255, 221, 201, 201}; break;
				case 22:  argb = new int[] {255, 216, 147, 130}; break;
				case 23:  argb = new int[] {255, 237, 0, 0}; break;
				case 24:  argb = new int[] {255, 170, 0, 0}; break;
				case 31:  argb = new int[] {255, 178, 173, 163}; break;
				case 32:  argb = new int[] {255, 249, 249, 249}; break;
				case 41:  argb = new int[] {255, 104, 170, 99}; break;
				case 42:  argb = new int[] {255, 28, 99, 48}; break;
				case 43:  argb = new int[] {255, 181, 201, 142}; break;
				case 51:  argb = new int[] {255, 165, 140, 48}; break;
				case 52: argb = new int[] {255, 204, 186, 124}; break;
				case 71: argb = new int[] {255, 226, 226, 193}; break;
				case 72: argb = new int[] {255, 201, 201, 119}; break;
				case 73: argb = new int[] {255, 153, 193, 71}; break;
				case 74: argb = new int[] {255, 119, 173, 147}; break;
				case 81: argb = new int[] {255, 219, 216, 60}; break;
				case 82: argb = new int[] {255, 170, 112, 40}; break;
				case 90: argb = new int[] {255, 186, 216, 234}; break;
				case 95: argb = new int[] {255, 112, 163, 186}; break;
				default:  argb = new int[] {255, 0, 0, 0}; break;
				}
				shadedARGB.setPixel(xp, yp, argb);
			}
		}
		
		return imageProvider.getTile(shadedARGB);
	}
	
	/**
	 * The mapnik "sma" layer is translucified by 0.5 below zoom 10 and by 0.15 from zoom 10.
	 */
	private TileImage getSMATile(int z, int x, int y, boolean hidpi) throws IOException {
		TileImage base = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "sma", z, x, y, 1f, hidpi);
		base.translucify(z < 10 ? 0.5f : 0.15f);
		return base;
	}
	
	private TileImage getGeologyTile(int z, int x, int y, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "geology", z, x, y, 1f, hidpi);
	}

	private TileImage getMVUMTile(int z, int x, int y, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "mvum", z, x, y, 1f, hidpi);
	}

	private TileImage getFireHistoryTile(int z, int x, int y, float scale, boolean hidpi) throws IOException {
		return tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik"), "fire", z, x, y, scale, hidpi);
	}
	
	/**
	 * "undefined" becomes "mp". "g" returns GOES fire alone, "mpg" draws the "mp" overlay over
	 * GOES fire, and any other cfg goes to getModisViirsFireTile alone.
	 */
	private TileImage getActiveFireTile(String cfg, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		if("undefined".equals(cfg)) { cfg = "mp"; }
		if("g".equals(cfg)) { return getGoesFireTile(null, z, x, y, hidpi); }
		if("mpg".equals(cfg)) {
			TileImage image = getGoesFireTile(null, z, x, y, hidpi);
			image.draw(getModisViirsFireTile("mp", z, x, y, scale, hidpi), 1.0f);
			return image;
		} else { return getModisViirsFireTile(cfg, z, x, y, scale, hidpi); }
	}

	/**
	 * Above zoom 12, or above zoom 7 for "h", any cfg other than "p" gets its base raster drawn
	 * under the overlay. The base is translucified by 0.5 for "h" and "i" and by 0.25 otherwise,
	 * and the combined tile is reduced unless hidpi.
	 */
	private TileImage getModisViirsFireTile(String cfg, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		TileImage feature = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik2"), "modis/overlay-" + cfg, z, x, y, scale, hidpi);
		if(!"p".equals(cfg) && (z > 12 || ("h".equals(cfg) && z > 7))) {
			// draw dim raster
			TileImage base = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik2"), "modis/base-" + cfg, z, x, y, scale, hidpi);
			base.translucify((!"h".equals(cfg) && !"i".equals(cfg)) ? 0.25f : 0.5f);
			base.draw(feature, 1.0f, 0, 0);
			return hidpi ? base : base.toLoDPI();
		}
		return feature;
	}
	
	/**
	 * Always fetched at hidpi from mapnik3 and reduced when hidpi is false.
	 */
	private TileImage getGoesFireTile(String cfg, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/fire", z, x, y, 1.0f, hidpi);
		if(tile == null) { return null; }
		return hidpi ? tile : tile.toLoDPI();
	}
	
	/**
	 * cfg must parse as a long. Values under 24 × 60 × 60 = 86400 select "goes/rgb-", and larger
	 * values select "goes/rgb-at-". The tile is fetched at hidpi and reduced when hidpi is false.
	 */
	private TileImage getGoesTile(String cfg, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage tile;
		if(Long.parseLong(cfg) < 24 * 60 * 60) {
			tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/rgb-" + cfg, z, x, y, 1.0f, true);
		} else {
			tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/rgb-at-" + cfg, z, x, y, 1.0f, true);				
		}
		if(tile == null) { return null; }
		return hidpi ? tile : tile.toLoDPI();
	}
	
	/**
	 * Same as getGoesTile, using the "goes/false-" configs.
	 */
	private TileImage getGoesTempTile(String cfg, int z, int x, int y, boolean hidpi) throws IOException {
		TileImage tile;
		if(Long.parseLong(cfg) < 24 * 60 * 60) {
			tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/false-" + cfg, z, x, y, 1.0f, true);
		} else {
			tile = tileProvider.getTile(RuntimeProperties.getMapSourceByAlias("mapnik3"), "goes/false-at-" + cfg, z, x, y, 1.0f, true);
		}
		if(tile == null) { return null; }
		return hidpi ? tile : tile.toLoDPI();
	}
	
	/**
	 * Caches composites under a key built from the layer string, the tile and a hidpi suffix. A
	 * hit decodes the stored bytes. A null result is stored with lifetime 60, and a rendered
	 * tile's written bytes are stored with lifetime 600 in the "composite" group.
	 */
	public TileImage getCombinedTile(String layerstr, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		String url = "/resource/imagery/composite/" + layerstr + "/" + z + "/" + x + "/" + y + (hidpi ? "@2x" : "") + ".png";
		Nullable<Serializable> result = cacheProvider.get(url);
		if(result != null) {
			return imageProvider.getTile((byte[])result.get());
		}
		
		Triplet<MapSource[],String[],float[]> triplet = LayerManager.getLayersFromStr(layerstr);
		TileImage tile = getCombinedTile(triplet.getFirst(), triplet.getSecond(), triplet.getThird(), z, x, y, scale, hidpi);
		
		if(tile == null) {
			cacheProvider.set(url, null, 60);
			return null;
		}
		
		cacheProvider.set("composite", url, tile.write(), 600);
		return tile;
	}
	
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}		
	}
	
	/**
	 * Tries up to three times, sleeping 1 s after the first failure and 5 s after the second, and
	 * returns null after the third. Only the first failure's stack trace is printed, and
	 * interruptions during sleep are ignored.
	 */
	public static TileImage retryOnException(Callable<TileImage> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			e.printStackTrace();
			sleep(1000);
		}
		try {
			return callable.call();
		} catch(Exception e) {
			sleep(5000);
		}
		try {
			return callable.call();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Draws layers in order onto a blank tile of 256 or 512 pixels. Sources "r2", "r3" and "rb"
	 * are not drawn; they set the relief opacity and config, with the last one winning.
	 * Alpha-overlay sources scale opacity by their own percent, so 0.8 with 50 gives 0.4. Objects
	 * of any other type are skipped.
	 */
	public TileImage getCombinedTile(Object[] sources, String[] cfg, float[] opacity, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		int size = hidpi ? 512 : 256;
		TileImage image = imageProvider.getTile(size);

		float enhancedrelief = 0;
		String enhancedReliefCfg = "m315";
		for(int i = 0; i < sources.length; i++) {
			if(sources[i] instanceof MapSource) {
				MapSource source = (MapSource)sources[i];
				if("r2".equals(source.getAlias()) || "r3".equals(source.getAlias()) || "rb".equals(source.getAlias())) { 
					enhancedrelief = opacity[i];
					if(cfg[i] != null) {
						enhancedReliefCfg = cfg[i];
					} else if("r3".equals(source.getAlias())) {
						enhancedReliefCfg = "m0z60-60z60-120z60-180z60-240z60-300z60";
					}
				} else {
					TileImage tile = tileProvider.getTile(source, cfg[i], z, x, y, scale, hidpi);
					if(tile != null) { image.draw(tile, source.isAlphaOverlay() ? (opacity[i] * source.getOpacity() / 100f) : opacity[i]); } 
				}
			} else if(sources[i] instanceof ICustomLayer) {
				ICustomLayer cl = (ICustomLayer)sources[i];
				MapSource source = cl.asMapSource();
				TileImage tile = tileProvider.getTile(source, null, z, x, y, hidpi);
				if(tile != null) { image.draw(tile, source.isAlphaOverlay() ? (opacity[i] * source.getOpacity() / 100f) : opacity[i]); }
			}
		}
		// Relief is applied once, after all layers, always in light mode; "r3" without a config
		// uses six directions at altitude 60.
		if(enhancedrelief > 0) {
			image = addEnhancedRelief(image, enhancedReliefCfg, false, enhancedrelief, z, x, y);
		}
		
		return image;
	}
	
	/**
	 * Loads the tile if the max zoom tree shows coverage at z.  Otherwise, if overzoom is set, zooms in on the
	 * deepest covered ancestor tile, or returns null if it is not.
	 */
	private TileImage getZoomTreeBackedTile(String alias, int z, int x, int y, boolean overzoom) throws IOException {
		try {
			MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
			int maxZoom = maxZoomTreeProvider.getMaxZoom(source.getAlias(), null, z, x, y);
			if(maxZoom >= z) {
				return tileProvider.getTile(source, null, z, x, y, false);
			} else {
				if(!overzoom) { return null; }
				// Example: z=15 with maxZoom 12 gives dz=3, so x=1001 reads ancestor column 125
				// and zooms in at offset dx=1.
				int dz = z - maxZoom;
				int x2 = x >> dz;
				int y2 = y >> dz;
				TileImage t2 = tileProvider.getTile(source, null, maxZoom, x2, y2, false);		
				int dx = x - (x2 << dz);
				int dy = y - (y2 << dz);
				return tileProvider.zoom(t2, dz, dx, dy);
			}
		} catch(MaxZoomTreeParseException e) {
			// If the tree cannot be parsed, the tile is requested by alias at z with no coverage
			// check.
			e.printStackTrace();
			MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
			return tileProvider.getTile(source.getAlias(), null, z, x, y, false);
		} catch (IOException ex) {
			throw ex;
		}
	}
}
