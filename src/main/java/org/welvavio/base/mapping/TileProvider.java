/*
 * Serves map tiles as TileImage values, checking a cache keyed by a hash of every request
 * parameter before building a tile from a local store, a registered ITileSource renderer or a
 * remote URL. getTile first normalizes scale and coordinates. Above a source's maximum zoom it
 * enlarges a quadrant of an ancestor tile with zoom. Otherwise it walks down from the requested
 * zoom toward the base zoom until some level yields an image, resampling lower-zoom results. Hidpi
 * tiles for sources without native hidpi are assembled from four child tiles fetched in parallel.
 * init publishes map defaults and layer settings to client properties and runs after injection or
 * through reinit.
 */
package org.welvavio.base.mapping;

import io.reactivex.Single;
import io.reactivex.functions.Function4;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.welvavio.base.IOExceptionable;
import org.welvavio.base.Nullable;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class TileProvider implements InitializingBean {
	/**
	 * Each constructor overwrites this, so getInstance returns the most recently constructed
	 * provider, or null before any exists.
	 */
	private static TileProvider instance;

    /**
     * Passed as the byte limit to getRemoteBytes in getActualTile; the field initializer matches
     * the property default for construction outside Spring.
     */
    @Value("${welvavio.image.limit:16777216}")
    private int limit = 16777216;

    /**
     * Filled by addTileSource and read by getLocallyRenderedTile, which uses the first
     * underscore-separated part of the third path segment of a "/tile" template as the key.
     */
    private Map<String, ITileSource> sources = new HashMap<String, ITileSource>();

    @Autowired
    IStatsd statsd;

    @Autowired
    protected CacheProvider cacheProvider;

    @Autowired
    protected ImageProvider imageProvider;

    @Autowired
    protected URLRequestProvider requestProvider;

    public TileProvider() {
    	instance = this;
    }

    /**
     * Used outside Spring: collaborators come from the ComponentMap instead of autowiring, and
     * init is not called here, so callers must call reinit themselves.
     */
    public TileProvider(ComponentMap components) {
    	instance = this;
    	this.statsd = components.get(IStatsd.class);
    	this.cacheProvider = components.get(CacheProvider.class);
    	this.imageProvider = components.get(ImageProvider.class);
    	this.requestProvider = components.get(URLRequestProvider.class);
    }

    public static TileProvider getInstance() {
    	return instance;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    public void reinit() {
        init();
    }

    @SuppressWarnings("unchecked")
    protected void init() {
        // These three properties are required: a missing or non-numeric value makes parsing throw,
        // and init stops before the later settings are published.
        RuntimeProperties.getClientProperties().put("map_default_lat", Double.parseDouble(RuntimeProperties.getProperty("welvavio.map.default.lat")));
        RuntimeProperties.getClientProperties().put("map_default_lng", Double.parseDouble(RuntimeProperties.getProperty("welvavio.map.default.lng")));
        RuntimeProperties.getClientProperties().put("map_default_zoom", Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.default.zoom")));
        IJSONArray jscoordinates = RuntimeProperties.getJSONProvider().getJSONArray();
        jscoordinates.add("DD");
        jscoordinates.add("UTM");
        RuntimeProperties.getClientProperties().put("map_coordinates", jscoordinates);
        RuntimeProperties.getClientProperties().put("map_datum", "WGS84");

        // Format is "group=layer,layer;group=layer". For example, "base=osm,topo;sat=esri" yields
        // {"base":["osm","topo"],"sat":["esri"]}. Every part must contain "=", otherwise
        // subpart[1] throws ArrayIndexOutOfBoundsException.
        String groupingStr = RuntimeProperties.getProperty("welvavio.map.backgrounds.grouping");
        IJSONObject groupingJs = RuntimeProperties.getJSONProvider().getJSONObject();
        if (groupingStr != null) {
            String parts[] = groupingStr.split(";");
            for (String part : parts) {
                String subpart[] = part.split("=");
                IJSONArray groupingList = RuntimeProperties.getJSONProvider().getJSONArray();
                for (String layer : subpart[1].split(",")) {
                	groupingList.add(layer);
                }
                groupingJs.put(subpart[0], groupingList);
            }
        }
        // When the property is absent an empty object is still published, so clients always find
        // the key.
        RuntimeProperties.getClientProperties().put("map_layers_grouping", groupingJs);

        RuntimeProperties.getClientProperties().put("map_layers_sample", RuntimeProperties.getProperty("welvavio.map.samples"));

        // Format is "key=value;key=value", and each key maps to a single string. For example,
        // "a=b;c=d" yields {"a":"b","c":"d"}. The same "=" rule applies as for grouping.
        String deprecatedStr = RuntimeProperties.getProperty("welvavio.map.backgrounds.deprecated");
        IJSONObject deprecatedJs = RuntimeProperties.getJSONProvider().getJSONObject();
        if (deprecatedStr != null) {
            String parts[] = deprecatedStr.split(";");
            for (String part : parts) {
                String subpart[] = part.split("=");
                deprecatedJs.put(subpart[0], subpart[1]);
            }
        }
        RuntimeProperties.getClientProperties().put("map_layers_deprecated", deprecatedJs);

        // Runs last, so the client properties above are already set when the source list is
        // replaced.
        RuntimeProperties.setMapSources(getMapSources());
    }

    protected List<MapSource> getMapSources() {
    	return LayerManager.cleanMapSources(LayerManager.getMapSourcesFromProperties());
    }

    /**
     * A later registration under the same code replaces the earlier one.
     */
    public void addTileSource(String code, ITileSource tileSource) {
        sources.put(code, tileSource);
    }

    /**
     * The shorter overloads resolve the alias where needed and default darkMode to false, scale to
     * 1 and maxzoom to null before delegating to the full getTile.
     */
    public TileImage getTile(String sourcename, String cfg, int z, int x, int y, boolean hidpi) throws IOException {
    	return getTile(RuntimeProperties.getMapSourceByAlias(sourcename), cfg, false, z, x, y, 1, hidpi);
    }

    public TileImage getTile(String sourcename, String cfg, boolean darkMode, int z, int x, int y, boolean hidpi) throws IOException {
    	return getTile(RuntimeProperties.getMapSourceByAlias(sourcename), cfg, darkMode, z, x, y, 1, hidpi);
    }

    public TileImage getTile(MapSource source, String cfg, int z, int x, int y, boolean hidpi) throws IOException {
    	return getTile(source, cfg, false, z, x, y, 1, hidpi);
    }

    public TileImage getTile(MapSource source, String cfg, boolean darkMode, int z, int x, int y, boolean hidpi) throws IOException {
    	return getTile(source, cfg, darkMode, z, x, y, 1, hidpi);
    }

    public TileImage getTile(MapSource source, String cfg, int z, int x, int y, float scale, boolean hidpi) throws IOException {
    	return getTile(source, cfg, false, z, x, y, scale, hidpi, null);
    }

    public TileImage getTile(MapSource source, String cfg, boolean darkMode, int z, int x, int y, float scale, boolean hidpi) throws IOException {
    	return getTile(source, cfg, darkMode, z, x, y, scale, hidpi, null);
    }


    /** Get a tile as a TileImage. */
    public TileImage getTile(MapSource source, String cfg, boolean darkMode, int z, int x, int y, float scale, boolean hidpi, Integer maxzoom) throws IOException {
    	// Start time for the hit, miss and none timings sent to statsd.
    	long start = System.currentTimeMillis();

        // We only serve up tiles that differ in scale by more than .05 and even then only in 1/20 increments
        float scale1;
        // Only sources whose getHidpi() is 2 get scaled tiles. For example, scale 1.33 gives
        // round(26.6)=27 and 27/20=1.35, while scale 1.04 falls inside the tolerance and becomes
        // 1.
        if (Math.abs(scale - 1) > .05 && source.getHidpi() == 2) {
        	scale1 = Math.round(scale * 20) / 20f;
        } else {
        	scale1 = 1;
        }

        // Ensure the x and y values stay between 0 and the diameter of the world
        int x1 = (z>0) ? Math.floorMod(x, (int) Math.round(Math.pow(2, z))) : 0; // Java % works differently than modulo
        int y1 = (z>0) ? Math.floorMod(y, (int) Math.round(Math.pow(2, z))) : 0;

        // The key uses the wrapped coordinates and rounded scale, so equivalent requests share one
        // cache entry.
        String key = Hash.hash("tile-" + source.getAlias() + "-" + source.getTemplate() + "-" + cfg + "-" + darkMode + "-" + z + "-" + x1 + "-" + y1 + "-" + scale1 + "-" + hidpi);
        Nullable<TileImage> cached = getFromCache(key);
        // Any non-null Nullable counts as a hit, including an empty result stored by
        // putInCache(key, null, ...), so nothing is refetched until that entry expires.
        if (cached != null) {
        	statsd.time("imagery.tileprovider." + source.getAlias() + ".hit", System.currentTimeMillis() - start);
        	statsd.time("imagery.tileprovider.all.hit", System.currentTimeMillis() - start);
        	return cached.get();
        }

        // An explicit maxzoom overrides the source's value and is passed into the recursive call,
        // so the same cap applies there.
        int maxz = maxzoom != null ? maxzoom : source.getMaxZoom(z, y1);
        if (z > maxz) {
        	if ("cs".equals(source.getAlias())) {
        		return imageProvider.getTile(RGBTile.getAveragedOverzoomMatrix(source, cfg, darkMode, z, x1, y1));
        	}

			// For example, with z=5, maxz=3 and x1=13: dz=2 and pow=4, so the parent column is 3
			// and dx=13-12=1, the second of four columns inside the parent.
			int dz = z - maxz;
			int pow = (int) Math.pow(2.0, dz);
			// The parent is requested at maxz, so this call does not overzoom again, and it reads
			// or fills the parent's own cache entry.
			TileImage img = getTile(source, cfg, darkMode, maxz, (int) Math.floor(x1 / pow), (int) Math.floor(y1 / pow), scale1, hidpi, maxzoom);
			int dx = x1 - pow * (int) Math.floor(x1 / pow);
			int dy = y1 - pow * (int) Math.floor(y1 / pow);
			if (img == null) {
				return null;
			}
			return zoom(img, dz, dx, dy);
		} else if (source.getType() == MapSource.Type.NATIVE || source.getType() == MapSource.Type.DATA) {
			// NATIVE and DATA sources get a blank 256 tile here, which is not cached.
			return imageProvider.getTile(256);
		}

		int currentZoom = z;
		TileImage image = null;
		IOException ex = null;
		// Lower bound of the fallback loop; the loop tries z, z-1, ... down to this level.
		int baseZoom = Math.min(z, source.getBaseZoom(currentZoom, y1));
		boolean localOnly = false;
		// iterate from the original zoom level up to the base zoom level until we find an image
		// if we can't find any image and we got an IOException (error fetching remote source), re-throw it
		while (currentZoom >= baseZoom) {
			boolean cache = true;
			int dz = z - currentZoom;
			int pow = (int) Math.pow(2.0, dz);
			int tileX = (int) Math.floor(x1 / pow);
			int tileY = (int) Math.floor(y1 / pow);
			// Hidpi is built here only for sources without native hidpi. If it fails, localOnly is
			// set so the plain fetch below and all later levels make no remote requests.
			if (hidpi && source.getHidpi() <= 0) {
				if (!localOnly) {
					try {
						image = buildHiDPITile(source, cfg, darkMode, currentZoom, tileX, tileY, localOnly);
					} catch (IOException e) {
						// switch to local only so we check to see if we have the tiles stored locally
						localOnly = true;
						ex = e;
					}
				}
			}
			if (image == null) {
				try {
					// The second value of the pair says whether getTile may cache the result; see
					// getActualTile.
					Pair<TileImage, Boolean> actual = getActualTile(source, cfg, darkMode, currentZoom, tileX, tileY, scale1, hidpi, localOnly);
					image = actual.getFirst();
					cache = actual.getSecond();
				} catch (IOException e) {
					ex = e;
				}
			}

			if (image != null) {
				if (currentZoom != z) {
					cache = true; // Always cache resampled tiles
					// dx and dy locate the requested tile inside the ancestor at currentZoom,
					// computed the same way as in the overzoom branch.
					int dx = x1 - pow * (int) Math.floor(x1 / pow);
					int dy = y1 - pow * (int) Math.floor(y1 / pow);
					image = zoom(image, dz, dx, dy);
				}
				if (cache && !source.isData()) {
					// Static sources pass a null time-to-live. Dynamic sources use the refresh
					// interval minus 2 seconds, so 60 gives 58, or 300 when no interval is set.
					// Data sources are never cached here.
					putInCache(key, image, source.isDynamic() ? ((source.getRefreshInterval(cfg) > 0) ? (source.getRefreshInterval(cfg) - 2) : 300) : null);
	        	}

	        	statsd.time("imagery.tileprovider." + source.getAlias() + ".miss", System.currentTimeMillis() - start);
	        	statsd.time("imagery.tileprovider.all.miss", System.currentTimeMillis() - start);
				return image;
			}

			// After the first level fails, remote fetches stop. getRemoteImageBytes returns null
			// when localOnly is set, so ancestors can only come from the local store or from
			// "/tile" renderers.
			localOnly = true;
			currentZoom--;
		}

		// throw last error if we failed with an IOException
		if (ex != null) {
			// Thrown only when no level produced an image; an image found at a lower level hides
			// any earlier failure.
			throw ex;
		}

		// cache an empty response for a short time, longer when running upstream
		putInCache(key, null, RuntimeProperties.isUpstream() ? 60 : 10);
    	statsd.time("imagery.tileprovider.none", System.currentTimeMillis() - start);

		return null;
    }

    protected byte[] getRemoteImageBytes(String url, int limit, boolean cache, boolean localOnly) throws IOException {
    	// Local-only mode returns null without any request, and callers treat that as "no image".
    	if (localOnly) { return null; }

    	return requestProvider.getRemoteBytes(url, limit, cache);
    }

    /**
     * Builds a new matrix of the same size. Index 0 of each pixel is copied unchanged. Indices 1
     * to 3 are inverted (255 minus the value), then each output channel is a fixed weighted sum of
     * the three inverted values, rounded and clamped to 0..255.
     */
    public TileImage nightify(TileImage srcImage) {
    	PixelMatrix src = srcImage.getMatrix();
    	PixelMatrix dest = new PixelMatrix(src.getWidth(), src.getHeight());

    	int argb[] = new int[4];
    	for (int x = 0; x < src.getWidth(); x++) {
			for (int y = 0; y < src.getHeight(); y++) {
				src.getPixel(x, y, argb);
				argb[1] = 255 - argb[1];
				argb[2] = 255 - argb[2];
				argb[3] = 255 - argb[3];
				float[] r = new float[]{0.4252f, 0.4304f, 0.1444f};
				float[] g = new float[]{0.4252f, 1.4304f, -0.8556f};
				float[] b = new float[]{-0.5747f, 1.4304f, 0.1444f};
				int[] rotated = new int[4];
				rotated[0] = argb[0];
				rotated[1] = Math.max(0, Math.min(Math.round(b[0] * argb[1] + b[1] * argb[2] + b[2] * argb[3]), 255));
				rotated[2] = Math.max(0, Math.min(Math.round(r[0] * argb[1] + r[1] * argb[2] + r[2] * argb[3]), 255));
				rotated[3] = Math.max(0, Math.min(Math.round(g[0] * argb[1] + g[1] * argb[2] + g[2] * argb[3]), 255));
				dest.setPixel(x, y, rotated);
			}
		}
    	return imageProvider.getTile(dest);
    }

    /**
     * A scale parameter is appended only when the scale differs from 1 by more than 0.05. It uses
     * "&" if the URL already contains "?" after the first character, so "/t/1/2/3.png" with scale
     * 1.5 becomes "/t/1/2/3.png?scale=1.5".
     */
    public static String getExternalURL(MapSource source, String cfg, int z, int x, int y, float scale, boolean hidpi) {
        String url = LayerManager.getExternalURL(source, cfg, z, x, y, hidpi);
        if (Math.abs(scale-1) > .05) {
            url += ((url.indexOf("?") > 0) ? "&" : "?") + "scale=" + Float.toString(scale);
        }
        return url;
    }

    /**
     * Lookup order: the local store for non-dynamic sources, then local rendering for "/tile"
     * templates, then remote bytes. Remote bytes for static sources go to the request provider
     * with caching on but come back with a tile-cache flag of false. Dynamic sources are the
     * reverse.
     */
    private Pair<TileImage, Boolean> getActualTile(MapSource source, String cfg, boolean darkMode, int z, int x, int y, float scale, boolean hidpi, boolean localOnly) throws IOException {
        String url = getExternalURL(source, cfg, z, x, y, scale, hidpi);
        if (!source.isDynamic()) {
        	TileImage image = getLocallyStoredTile(source, cfg, z, x, y, scale, hidpi, url);
			if (image != null) { return new Pair<TileImage, Boolean>(image, true); }
        }
        if (source.getTemplate().startsWith("/tile")) {
        	return new Pair<TileImage, Boolean>(getLocallyRenderedTile(source, cfg, darkMode, z, x, y, scale, hidpi, url), true);
        }

        byte[] bytes = getRemoteImageBytes(url, limit, !source.isDynamic(), localOnly);
        // No bytes means no image, and the true flag lets the negative result be cached by the
        // loop's fallback path.
        if (bytes == null) { return new Pair<TileImage, Boolean>(null, true); }
		// Dark mode is applied only to remote images, and only when both the source allows it and
		// the caller asks for it.
		if (source.isDarkModeEnabled() && darkMode) {
			return new Pair<TileImage, Boolean>(nightify(imageProvider.getTile(bytes)), source.isDynamic());
		}
        return new Pair<TileImage, Boolean>(imageProvider.getTile(bytes), source.isDynamic());
    }

    protected TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, float scale, boolean hidpi, String key) {
    	// Always returns null here, so non-dynamic sources fall through to rendering or a remote
    	// fetch.
    	return null;
    }

	protected TileImage getLocallyRenderedTile(MapSource source, String cfg, boolean darkMode, int z, int x, int y, float scale, boolean hidpi, String key) throws IOException {
		// For a template "/tile/name_cfg/...", split("/") gives ["", "tile", "name_cfg", ...].
		// Element 2 split on "_" gives ["name","cfg"], and cfg is taken from the template only
		// when the caller passed null.
		String[] parts = source.getTemplate().split("/")[2].split("_");
		if (cfg == null && parts.length > 1) {
			cfg = parts[1];
		}

		ITileSource tilesource = sources.get(parts[0]);
		if (tilesource == null) {
			// With no renderer registered under that code the result is null, and getTile then
			// tries lower zoom levels.
			return null;
		}

		return tilesource.getTile(parts[0], cfg, darkMode, z, x, y, scale, hidpi);
	}

	/**
	 * The parameter holds the hashed tile key, not a URL. A null image is stored as a null value
	 * to record an empty result.
	 */
	protected void putInCache(String url, TileImage image, Integer timeToLiveSeconds) {
		Serializable obj = null;
		if (image != null) {
			obj = image.write();
		}
    	cacheProvider.set("tile", url, obj, timeToLiveSeconds);
	}

	/**
	 * Returns null on a miss. On a hit, the stored value is read as a byte[] and turned back into
	 * a TileImage.
	 */
	protected Nullable<TileImage> getFromCache(String url) {
    	Nullable<Serializable> cached = cacheProvider.get(url);
    	if (cached != null) {
    		return new Nullable<TileImage>(imageProvider.getTile((byte[]) cached.get()));
    	} else {
    		return null;
    	}
	}

	private TileImage buildHiDPITile(final MapSource source, final String cfg, final boolean darkMode, final int z, final int x, final int y, final boolean localOnly) throws IOException {
		// At or beyond the maximum zoom, or when getHidpi() is negative, the single tile is
		// upscaled with toHiDPI instead of using children.
		if (z >= source.getMaxZoom(z, y) || source.getHidpi() < 0) {
			TileImage src = getActualTile(source, cfg, darkMode, z, x, y, 1, false, localOnly).getFirst();
			return src == null ? null : src.toHiDPI();
		}

		// assemble the tile from the four tiles of the next zoom level, fetched in parallel
		final TileImage tile = imageProvider.getTile(512);
		// Each fetch runs on the io scheduler and wraps an IOException as a value instead of
		// failing its Single, so zip always receives all four results. onErrorReturnItem turns any
		// other error into an IOException value.
		IOExceptionable<Boolean> ret = Single.zip(
                Single.fromCallable(new Callable<IOExceptionable<Boolean>>() {
                    @Override
                    public IOExceptionable<Boolean> call() {
                        try {
                            TileImage ul = getActualTile(source, cfg, darkMode, z+1, x * 2, y * 2, 1, false, localOnly).getFirst();
                            if (ul == null) {
                                return new IOExceptionable<Boolean>(false);
                            } else {
                                tile.writeOver(ul, 0, 0);
                                return new IOExceptionable<Boolean>(true);
                            }
                        } catch (IOException e) {
                            // pass the error on in the result so the combined tile can report it
                            return new IOExceptionable<Boolean>(e);
                        }
                    }
                }).onErrorReturnItem(new IOExceptionable<Boolean>(new IOException("Error fetching hidpi component"))).subscribeOn(Schedulers.io()),

                Single.fromCallable(new Callable<IOExceptionable<Boolean>>() {
                    public IOExceptionable<Boolean> call() {
                        try {
							TileImage ur = getActualTile(source, cfg, darkMode, z+1, x * 2 + 1, y * 2, 1, false, localOnly).getFirst();
                            if (ur == null) {
                                return new IOExceptionable<Boolean>(false);
                            } else {
                                tile.writeOver(ur, 256, 0);
                                return new IOExceptionable<Boolean>(true);
                            }
                        } catch (IOException e) {
                            return new IOExceptionable<Boolean>(e);
                        }
                    }
                }).onErrorReturnItem(new IOExceptionable<Boolean>(new IOException("Error fetching hidpi component"))).subscribeOn(Schedulers.io()),

                Single.fromCallable(new Callable<IOExceptionable<Boolean>>() {
                    public IOExceptionable<Boolean> call() {
                        try {
							TileImage bl = getActualTile(source, cfg, darkMode, z+1, x * 2, y * 2 + 1, 1, false, localOnly).getFirst();
                            if (bl == null) {
                                return new IOExceptionable<Boolean>(false);
                            } else {
                                tile.writeOver(bl, 0, 256);
                                return new IOExceptionable<Boolean>(true);
                            }
                        } catch (IOException e) {
                            return new IOExceptionable<Boolean>(e);
                        }
                    }
                }).onErrorReturnItem(new IOExceptionable<Boolean>(new IOException("Error fetching hidpi component"))).subscribeOn(Schedulers.io()),

                Single.fromCallable(new Callable<IOExceptionable<Boolean>>() {
                    public IOExceptionable<Boolean> call() {
                        try {
							TileImage br = getActualTile(source, cfg, darkMode, z+1, x * 2 + 1, y * 2 + 1, 1, false, localOnly).getFirst();
                            if (br == null) {
                                return new IOExceptionable<Boolean>(false);
                            } else {
                                tile.writeOver(br, 256, 256);
                                return new IOExceptionable<Boolean>(true);
                            }
                        } catch (IOException e) {
                            return new IOExceptionable<Boolean>(e);
                        }
                    }
                }).onErrorReturnItem(new IOExceptionable<Boolean>(new IOException("Error fetching hidpi component"))).subscribeOn(Schedulers.io()),

                new Function4<IOExceptionable<Boolean>, IOExceptionable<Boolean>, IOExceptionable<Boolean>, IOExceptionable<Boolean>, IOExceptionable<Boolean>> () {
                    @Override
                    public IOExceptionable<Boolean> apply(IOExceptionable<Boolean> ul, IOExceptionable<Boolean> ur, IOExceptionable<Boolean> bl, IOExceptionable<Boolean> br) {
                        try {
                            // Each get() is evaluated before the "||", so an error in any quadrant
                            // is rethrown even when an earlier one had content. The result is true
                            // if at least one quadrant was drawn, and missing quadrants stay
                            // blank.
                            boolean hascontent = ul.get();
                            hascontent = ur.get() || hascontent;
                            hascontent = bl.get() || hascontent;
                            hascontent = br.get() || hascontent;
                            return new IOExceptionable<Boolean>(hascontent);
                        } catch (IOException e) {
                            return new IOExceptionable<Boolean>(e);
                        }
                    }
                }
            )
            .onErrorReturnItem(new IOExceptionable<Boolean>(new IOException("Error combining hidpi tile")))
            .blockingGet();

        // blockingGet waits for all four fetches. get() rethrows a stored IOException, which
        // getTile catches to switch to local-only mode, and false returns null so getTile falls
        // back to getActualTile.
        return ret.get() ? tile : null;
	}

    /**
     * Enlarges one sub-square of src to full size by pixel replication. With width 256 and dz=2,
     * blocksize is 4 and tilesize is 64, so dx=1 and dy=3 read x 64..127 and y 192..255, and each
     * source pixel fills a 4x4 block.
     */
    public TileImage zoom(TileImage src, int dz, int dx, int dy) {
    	PixelMatrix srcMatrix = src.getMatrix();
    	TileImage dstImage = imageProvider.getTile(src.getWidth());
    	PixelMatrix dstMatrix = dstImage.getMatrix();
        int blocksize = (int) Math.pow(2, dz);
        int tilesize = srcMatrix.getWidth() / blocksize;

        // read the source pixels straight from the backing byte array
        byte[] srcBytes = srcMatrix.getArray();
        int alpha, red, green, blue;
        int dimension = srcMatrix.getWidth();

        for (int sx = dx*tilesize; sx < (dx+1)*tilesize; sx++) {
            for (int sy = dy*tilesize; sy < (dy+1)*tilesize; sy++) {
            	int si = (sy * dimension + sx) * 4;
            	red = srcBytes[si] & 0xff;
            	green = srcBytes[si + 1] & 0xff;
            	blue = srcBytes[si + 2] & 0xff;
            	alpha = srcBytes[si + 3] & 0xff;
            	for (int xoff = 0; xoff < blocksize; xoff++) {
            		for (int yoff = 0; yoff < blocksize; yoff++) {
            			int dstPixelX = (sx - dx * tilesize) * blocksize + xoff;
            			int dstPixelY = (sy - dy * tilesize) * blocksize + yoff;
            			dstMatrix.setPixel(dstPixelX, dstPixelY, alpha, red, green, blue);
            		}
            	}
            }
        }

        TileImage zoomed = imageProvider.getTile(dstMatrix);
    	// The result is a new image, so the source's channel setting is copied onto it explicitly.
    	zoomed.setChannels(src.getChannels());
    	return zoomed;
    }

}
