/*
 * Serves elevation-related HTTP requests: terrain samples for each point of a GeoJSON geometry,
 * sunlight info for a point, rendered sightline tiles, the waypoint seen in a given direction, and
 * lists of visible points of interest. Each handler parses its string arguments and calls one of
 * the injected providers, or tile grids built for the call. It then writes JSON, PNG bytes or a
 * 404 through the BaseRequestHandler helpers. Sightline tiles are cached under a key built from
 * every request parameter. Providers come from Spring injection or, through the second
 * constructor, from a ComponentMap.
 */
package org.welvavio.common.dem;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.Nullable;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.DEMTileGrid;
import org.welvavio.base.mapping.RGBTileGrid;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.sightline.POI;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ElevationHandler extends BaseRequestHandler {

	@Autowired
	private CacheProvider cacheProvider;

	@Autowired
	private SolarInfoProvider solarInfoProvider;
	
	@Autowired
	private SightlineProvider sightlineProvider;

	public ElevationHandler() { }

	public ElevationHandler(ComponentMap cm) {
		cacheProvider = cm.get(CacheProvider.class);
		solarInfoProvider = cm.get(SolarInfoProvider.class);
		sightlineProvider = cm.get(SightlineProvider.class);
	}

	public void handleDEMRequest(HttpServletResponse response, IJSONObject jsobj) {
		Way way = new Way();
		// The coordinates come back in lat,lng order. An IOException from the grids becomes a 500
		// JSON error.
		way.fromGeoJSON(jsobj.getJSONObject("geometry"));
		double[][] ll = way.getLatLngCoordinates();
		double[][] ptdems;
		try {
			ptdems = getLocalElevationData(ll);
		} catch (IOException e) {
			respondJSONError(response, 500, e.getMessage());
			return;
		}
		respondJSON(response, RuntimeProperties.getJSONProvider().getJSONArray(ptdems));
	}

	/**
	 * Each point is projected to Web Mercator meters, and its zoom-14 tile is counted. A zoom is
	 * chosen from that count, and the DEM, canopy and land-cover grids are then sampled at that
	 * zoom.
	 */
	private double[][] getLocalElevationData(double[][] ll) throws IOException {
		DEMTileGrid dem = new DEMTileGrid();
		RGBTileGrid canopy = new RGBTileGrid(RuntimeProperties.getMapSourceByAlias("canopy"), null);
		RGBTileGrid nlcd = new RGBTileGrid(RuntimeProperties.getMapSourceByAlias("nlcd"), null);
		double[][] meters = new double[ll.length][2];
		Set<String> tiles = new HashSet<String>();
		for(int i=0; i< ll.length; i++) {
			meters[i] = WebMercator.LatLngToMeters(ll[i][0], ll[i][1]);
			double[] pixels = WebMercator.MetersToPixels(meters[i][0], meters[i][1], 14);
			int[] tile = WebMercator.PixelsToTile(pixels[0], pixels[1]);
			tiles.add(tile[0] + "-" + tile[1]);
		}
		// lower the zoom level until the points span at most ~100 tiles
		int z = 14;
		int size = tiles.size();
		// Each halving stands for one zoom level down. For example, 450 tiles go to 225 at z13,
		// 112 at z12 and 56 at z11. The floor is zoom 5.
		while(size > 100 && z > 5) {size = size / 2; z--; }
		
		// Each row holds lng, lat, ptdem[0], rounded ptdem[1], rounded ptdem[2], canopy band 3 and
		// land-cover band 3.
		double[][] ptdems = new double[ll.length][7];
		for(int i=0; i<meters.length; i++) {
			double[] ptdem = dem.interpolateMeters(z, meters[i]);
			ptdems[i][0] = ll[i][1];
			ptdems[i][1] = ll[i][0];
			ptdems[i][2] = ptdem[0];
			ptdems[i][3] = Math.round(ptdem[1]);
			ptdems[i][4] = Math.round(ptdem[2]);
			try {
				// These grids are read at zoom 12 at most. If a read throws, the point's remaining
				// columns stay 0 and the loop goes on with the next point.
				ptdems[i][5] = canopy.read(Math.min(z, 12), meters[i])[3];
				ptdems[i][6] = nlcd.read(Math.min(z, 12), meters[i])[3];
			} catch(IOException exc) {}
		}
		return ptdems;	
	}

	public void handleSunpointRequest(HttpServletResponse response, String gll) {
		// gll is expected as "lat,lng".
		double lat = Double.parseDouble(gll.split(",")[0]);
		double lng = Double.parseDouble(gll.split(",")[1]);
		sendJSON(response, solarInfoProvider.getSunlightInfo(lat, lng));
	}

	public void handleSightlineTileRequest(HttpServletResponse response, int z, int x, int y, String ll, Integer e, String texture, int q) {
		double lat = Double.parseDouble(ll.split(",")[0]);
		double lng = Double.parseDouble(ll.split(",")[1]);
		// Every parameter is in the key, so any change of location, elevation, texture, quality or
		// tile gets its own cache entry.
		String key = "sightlinebytes-" + ll + "-" + e + "-" + texture + "-" + q + "-" + z + "-" + x + "-" + y;
		Nullable<Serializable> cached = cacheProvider.get(key);
		byte[] bytes = null;
		// tiles above zoom 9 are never rendered and end in a 404
		if (z <= 9) {
			try {
				// On a miss the tile is rendered, encoded and stored under the "sightline" group.
				// A null image leaves bytes null and ends in a 404.
				if (cached == null) {
					TileImage image = sightlineProvider.getSightlineTile(z, x, y, lat, lng, e, texture, q);
					if (image != null) {
						bytes = image.write();
						cacheProvider.set("sightline", key, bytes, null);
					}
				} else {
					bytes = (byte[]) cached.get();
				}
			} catch (IOException e1) {
				respondJSONError(response, 500, e1.getMessage());
				return;
			}
		}
		if (bytes == null) {
			send404(response);
		} else {
			sendByteArray(response, bytes, 432000l, "image/png");
		}
	}

	public void handleSightlineIdentifyRequest(HttpServletResponse response, String gll, int elevation, String at) {
		double lat = Double.parseDouble(gll.split(",")[0]);
		double lng = Double.parseDouble(gll.split(",")[1]);
		// lookat is "altitude,azimuth" in degrees. Both values are converted to radians for
		// identify.
		double alt = Double.parseDouble(at.split(",")[0]) * Math.PI / 180d;
		double az = Double.parseDouble(at.split(",")[1]) * Math.PI / 180d;
		Waypoint wpt = sightlineProvider.identify(lat, lng, elevation, alt, az);
		if (wpt == null) {
			// When nothing is identified, the response is an empty JSON object.
			sendJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
		} else {
			sendJSON(response, wpt.toGeoJSON());
		}
	}

	public void handleVisiblePointRequest(HttpServletResponse response, String gll, Double e, Integer start) {
		// The elevation is raised to at least 2. For example, 0.5 becomes 2.
		if (e < 2) e = 2d;
		String[] latlng = gll.split(",");
		if (start == null) start = 0;
		Pair<Integer,List<POI>> pair = sightlineProvider.getVisiblePOIs(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), e, start, null);
		
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		// The response is {"index": pair first, "points": GeoJSON of each POI in pair second}.
		json.put("index", pair.getFirst());

		IJSONArray jsarray = RuntimeProperties.getJSONProvider().getJSONArray();
		for(POI poi : pair.getSecond()) {
			jsarray.add(poi.toGeoJSON());
		}
		json.put("points", jsarray);
				
		sendJSON(response, json);
	}
}
