/*
 * Serves map imagery over HTTP: tiles, icons, SVG-derived images and max-zoom trees, each written
 * with a cache lifetime in seconds. Tile requests branch on the alias: "custom" builds a layer
 * from JSON carried in the layers string, "composite" combines several layers, and any other
 * alias, optionally suffixed "_cfg", resolves one map source. Restricted sources pass through a
 * per-IP trial count shared by all requests, and upstream failures are answered with a rendered
 * PNG kept in fields for reuse. Zoom trees are cached together with an MD5 hash that is sent as an
 * etag, so a client holding a matching etag gets 304.
 */
package org.welvavio.common.imaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.LayerManager;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.model.CustomLayer;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
public class ImageryHandler extends BaseRequestHandler {

    @Autowired private CacheProvider cacheProvider;
    /**
     * Restricted tiles served to each remote address since the last reset; the whole map is
     * cleared at once, never single entries.
     */
    private Map<String, Integer> restrictedQuotaByIP = new ConcurrentHashMap<String, Integer>();
    /**
     * Milliseconds of the last clear of restrictedQuotaByIP, starting at construction.
     */
    private long restrictedQuotaLastRefresh = System.currentTimeMillis();
    /**
     * PNG of the quota refusal tile, rendered on first need and reused afterwards.
     */
    private byte[] restrictedQuotaErrorBytes = null;
	/**
	 * Together with tileErrorMessage, holds the last rendered error tile and the exception text it
	 * shows.
	 */
	private byte[] tileErrorBytes = null;
	private String tileErrorMessage = null;

    @Autowired IStatsd statsd;
	@Autowired private TileProvider tileProvider;
	@Autowired private IconProvider iconProvider;
	@Autowired private LayerProvider layerProvider;
	@Autowired protected ImageProvider imageProvider;
	@Autowired protected SVGProvider svgProvider;
	@Autowired protected AdminService admin;
	@Autowired private MaxZoomTreeProvider maxZoomTreeProvider;

	public ImageryHandler() {}

	/**
	 * Fills every collaborator from the map, for building the handler without Spring injection.
	 */
	public ImageryHandler(ComponentMap components) {
		this.cacheProvider = components.get(CacheProvider.class);
		this.statsd = components.get(IStatsd.class);
		this.tileProvider = components.get(TileProvider.class);
		this.iconProvider = components.get(IconProvider.class);
		this.layerProvider = components.get(LayerProvider.class);
		this.imageProvider = components.get(ImageProvider.class);
		this.svgProvider = components.get(SVGProvider.class);
		this.admin = components.get(AdminService.class);
		this.maxZoomTreeProvider = components.get(MaxZoomTreeProvider.class);
	}

	/**
	 * Gives a max-age in seconds: 30 outside upstream mode, 300 for "custom" and "composite". An
	 * alias "a_b" is split into source "a" with cfg "b", replacing the cfg passed in. A dynamic
	 * source with refresh interval 600 gives 598, a dynamic source without a positive interval
	 * gives 300, and any other case, an unknown alias included, gives 1209600 (14 days).
	 */
	private long getMaxAge(String alias, String cfg) {
		if (!RuntimeProperties.isUpstream()) return 30l;
		if ("custom".equals(alias) || "composite".equals(alias)) {
			return 300l;
		} else {
			String layer = null;
			// Greater than zero, so an alias starting with "_" is not split.
			if (alias.indexOf("_") > 0) {
				layer = alias.split("_", 2)[0];
				cfg = alias.split("_", 2)[1];
				alias = layer;
			}
			MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
			if (source != null && source.isDynamic()) {
				if (source.getRefreshInterval(cfg) > 0) return source.getRefreshInterval(cfg) - 2;
				return 300l;
			} else {
				return 60l * 60 * 24 * 14;
			}
		}
	}

    // Non-pro users get a per-IP trial quota for restricted layers, reset every four hours
    private boolean bounceRestrictedLayers(HttpServletRequest request, HttpServletResponse response, boolean hidpi) {
        if (RuntimeProperties.isUpstream()){
            if (System.currentTimeMillis() - restrictedQuotaLastRefresh > 1000*60*60*4) {
                restrictedQuotaByIP.clear();
                restrictedQuotaLastRefresh = System.currentTimeMillis();
            }
            String addr = request.getRemoteAddr();
            // First request from an address reads 0 and stores 1; the one that reads 59 stores 60,
            // and every later one is refused, so each address gets 60 tiles per window. Outside
            // upstream mode every call is refused.
            int count = restrictedQuotaByIP.getOrDefault(addr, 0);
            if (count < 60) {
                restrictedQuotaByIP.put(addr, ++count);
                return false;
            }
        }
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        if (restrictedQuotaErrorBytes == null) {
            String svgText = "<svg width=\"256px\" height=\"256px\"><g>" +
                "<text x=\"128px\" y=\"96px\" text-anchor=\"middle\" stroke=\"#FF0000\" fill=\"#FF0000\" stroke-width=\"0.5px\" " +
                "font-size=\"12px\">Pro Account Required</text><text x=\"128px\" y=\"160px\" text-anchor=\"middle\" stroke=\"#FF0000\" " +
                "fill=\"#FF0000\" stroke-width=\"0.5px\" font-size=\"12px\">Trial Quota Exceeded</text></g></svg>";
            // Rendered at 512 pixels square for hidpi, else 256.
            restrictedQuotaErrorBytes = imageProvider.fromSVG(svgText, hidpi ? 512 : 256, hidpi ? 512 : 256).write("png");
        }
        // Max-age of one second keeps the refusal from being cached.
        sendByteArray(response, restrictedQuotaErrorBytes, 1l, "image/png");
        return true;
    }

	public void handleTileRequest(HttpServletRequest request, HttpServletResponse response, String alias, String layers, boolean dark, int z, int x, int y, float scale, boolean hidpi) {
		TileImage tile = null;
		boolean isData = false;
		String cfg = null;
		try {
			if ("custom".equals(alias)){
				CustomLayer cl = new CustomLayer();
				// The layers argument carries URI-encoded JSON that describes the custom layer.
				cl.fromJSONProperties(RuntimeProperties.getJSONProvider().getJSONObject(RequestUtil.decodeURIComponent(layers)));
				tile = tileProvider.getTile(cl.asMapSource(), null, z, x, y, scale, hidpi);
			} else if ("composite".equals(alias)) {
				Triplet<MapSource[], String[], float[]> triplet = LayerManager.getLayersFromStr(layers);
				boolean restricted = false;
				for (MapSource source : triplet.getFirst()) {
					// Null entries from the parsed layer string are skipped; one restricted source
					// makes the whole composite restricted.
					if (source != null) restricted = restricted || source.isRestricted();
				}
                if (restricted) {
                    // Must run before RequestProperties.getFeatures() is read for this request.
                    admin.initRequestProperties(request, null);
                    if (!RequestProperties.getFeatures().isPro()) {
                        // Returns at once because bounceRestrictedLayers has already written the
                        // 403 response.
                        if (bounceRestrictedLayers(request, response, hidpi)) return;
                    }
                }
                tile = layerProvider.getCombinedTile(layers, z, x, y, scale, hidpi);
			} else {
				// Reassigning alias and cfg here means the final getMaxAge call gets the bare
				// alias and finds nothing left to split.
				if (alias.indexOf("_") > 0) {
					cfg = alias.split("_", 2)[1];
					alias = alias.split("_", 2)[0];
				}
				// A cfg taken from the alias wins over the layers argument.
				if(cfg == null && layers != null) { cfg = layers; }
				MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
				// An unknown alias leaves tile null, which ends in a 404.
				if(source != null) {
                    if(source.isRestricted()) {
                        admin.initRequestProperties(request, null);
                        if (!RequestProperties.getFeatures().isPro()) {
                            if (bounceRestrictedLayers(request, response, hidpi)) return;
                        }
                    }
					isData = source.isData();
					tile = tileProvider.getTile(source, cfg, dark, z, x, y, scale, hidpi);
				}
			}
		} catch (IOException ex) {
			// Upstream mode answers with status 500 and an image tile; other modes send the
			// exception message through sendError.
			if (RuntimeProperties.isUpstream()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// Rendered again only when the IOException message differs from the one last
				// rendered.
				String errorText = String.valueOf(ex.getMessage());
				if (tileErrorBytes == null || !errorText.equals(tileErrorMessage)) {
					String svgText = "<svg width=\"256px\" height=\"256px\"><g>" +
							"<text x=\"128px\" y=\"96px\" text-anchor=\"middle\" stroke=\"#FF0000\" fill=\"#FF0000\" stroke-width=\"0.5px\" " +
							"font-size=\"12px\">Error Encountered</text><text x=\"128px\" y=\"160px\" text-anchor=\"middle\" stroke=\"#FF0000\" " +
							"fill=\"#FF0000\" stroke-width=\"0.5px\" font-size=\"12px\">'" + ex.getMessage() + "'</text></g></svg>";
					tileErrorBytes = imageProvider.fromSVG(svgText, hidpi ? 512 : 256, hidpi ? 512 : 256).write("png");
					tileErrorMessage = errorText;
				}
				// One-second max-age, as for the quota refusal.
				sendByteArray(response, tileErrorBytes, 1l, "image/png");
			} else {
				String message = ex.getMessage();
				sendError(response, message);
			}
			// Skips the normal send below, since the response has been written.
			return;
		}
		// A null tile, from an unknown alias or a provider returning null, gives 404; otherwise
		// write gets false only for data sources.
		if (tile == null) send404(response);
		else sendByteArray(response, tile.write(isData ? false : true), getMaxAge(alias, cfg), "image/png");
	}
	
	public void handleIconRequest(HttpServletResponse response, String cfg, Integer scale) {
		// A null scale means 1; the pair's first element is the image, sent with max-age 604800
		// (seven days).
		sendImage(response, iconProvider.getImage(cfg, (scale == null ? 1f : scale)).getFirst(), 60l * 60l * 24l * 7l, "png");
	}
	
	public void handleSVGPatternRequest(HttpServletResponse response, String pattern) {
		// Seven-day max-age, as for icons.
		sendImage(response, svgProvider.fromSVGPattern(pattern), 60l * 60l * 24l * 7l);
	}

	public void handleSVGPathRequest(HttpServletResponse response, String path, String color, int weight) {
		// Seven-day max-age, as for icons.
		sendImage(response, svgProvider.fromSVGPath(path, color, weight), 60l * 60l * 24l * 7l);
	}
	
	public void handleZoomTreeRequest(HttpServletRequest request, HttpServletResponse response, String alias, String cfg) {
		// Alias "a" with cfg "b" gives key "zoomtree-a-b" and hash key "zoomtree-a-b-md5"; without
		// cfg the key is "zoomtree-a".
		String key = "zoomtree-" + alias + (cfg == null ? "" : "-" + cfg);
		String md5Key = key + "-md5";
		Nullable<Serializable> md5 = cacheProvider.get(md5Key);
		// Answer 304 when the client's quoted etag matches the cached hash
		String ifNoneMatch = request.getHeader("If-None-Match");
		// Length above two means the two quote characters plus at least one more; the substring
		// strips the first and last character, so "\"abc\"" is compared as abc.
		if (ifNoneMatch != null && ifNoneMatch.length() > 2 && md5 != null) {
			String etag = ifNoneMatch.substring(1, ifNoneMatch.length() - 1);
			if (etag.equals(md5.get())) {
				sendError(response, 304);
				return;
			}
		}
		Nullable<Serializable> result = cacheProvider.get(key);
		try {
			// Locking the shared provider serializes building trees and hashes across requests.
			synchronized(maxZoomTreeProvider) {
				if(result == null) {
					// Freshly built bytes get a fresh hash rather than one left in the cache.
					md5 = null;
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						maxZoomTreeProvider.saveZoomTreeToStream(alias, cfg, os);
						result = new Nullable<Serializable>(os.toByteArray());
						cacheProvider.set("urlbytes", key, result.get());
					} finally {
						// Closed in finally so the stream is released even when saving fails.
						os.close();
					}
				}
				// Also reached when the bytes were cached but their hash was not.
				if (md5 == null) {
					md5 = new Nullable<Serializable>(DigestUtils.md5DigestAsHex((byte[]) result.get()));
					cacheProvider.set("urlbytes", md5Key, md5.get());
				}
			}
			response.setHeader("etag", "\"" + md5.get() + "\"");
			// The etag above must be set before the body is sent.
			sendByteArray(response, (byte[]) result.get(), 60l * 60l * 24l * 7l, "application/vnd.sqlite3");
		} catch (IOException ex) {
			// IOException becomes 404; any other failure is sent as an error with its message.
			send404(response);
		} catch (Exception ex) {
			sendError(response, ex.getMessage());
		}		
	}

}
