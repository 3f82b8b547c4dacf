/*
 * Renders sightline tiles and finds visible points of interest by stepping along rays from an
 * observer across a DEMTileGrid. sightline treats a tile as a panorama, where longitude maps to
 * bearing and latitude maps to altitude angle. For each pixel column it runs getMapY, which
 * records where the terrain first reaches each row's altitude. Those hits are then painted from
 * map layers, shaded from slope and aspect, or drawn as ridge lines with PenInkTracer.
 * getSightlineTile and identify set up observer and layers for that tracing, while getVisiblePOIs
 * reads lines from a resource and tests each point with the recursive visible check.
 */
package org.welvavio.base.sightline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.DEMTileGrid;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.RGBTileGrid;
import org.welvavio.base.mapping.Visibility;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.ResourceProvider;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SightlineProvider implements InitializingBean {

	@Autowired
	private ResourceProvider resourceProvider;
	@Autowired
	private ImageProvider imageProvider;
	public SightlineProvider() {}
	/**
	 * Used outside Spring: takes collaborators from the ComponentMap and calls init itself, as the
	 * Spring path does in afterPropertiesSet.
	 */
	public SightlineProvider(ComponentMap components) {
		resourceProvider = components.get(ResourceProvider.class);
		imageProvider = components.get(ImageProvider.class);
		init();
	}
	
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	private void init() {
		RuntimeProperties.getClientProperties().put("view_layers", RuntimeProperties.getProperty("welvavio.view.layers"));
		RuntimeProperties.getClientProperties().put("view_altitudes", RuntimeProperties.getProperty("welvavio.view.altitudes"));		
	}

	/*
	 * Recursively steps outward from the observer along the state's bearing and records in
	 * state.result the first point at which the terrain reaches each target altitude.
	 * 
	 * Entries of state.result stay null where the target altitude is never reached.
	 */
	private void getMapY(DEMTileGrid dem, SightlineTraceState state, double wm_start, double wm_end, double wm_resolution) {
		// Starts at -π so a backoff computed from the first sample has a large denominator and
		// stays small; it is clamped to [0, step] anyway.
		double alt_last = -Math.PI;
		// Computed once per call and used as the lower bound of the range in the early-exit test
		// below.
		double max_14_range = Visibility.rangeForMaxAltitude(4420.0 - state.m_elevation_observer);
		for(double wm_range = wm_start; wm_range <= wm_end; wm_range += wm_resolution) {
			// Width one angular pixel spans at this range, times quality; e.g. rad_resolution
			// 0.001 at range 10000 and quality 1 gives about 10 units.
			double cellsize = Math.sin(state.rad_resolution) * wm_range * state.quality;
			double[] wm_sample = new double[] {state.wm_observer[0] + state.dx * wm_range, state.wm_observer[1] + state.dy * wm_range};
			// Scale factor at the latitude midway between observer and sample turns the Web
			// Mercator range into ground distance for the altitude angle.
			double scalefactor = WebMercator.getScaleFactor((state.wm_observer[1] + wm_sample[1]) / 2.0);

			double[] m_elevation_sample = dem.interpolateStepMeters(WebMercator.Zoom(wm_resolution), wm_sample)[0];
			double alt_sample = Visibility.altitude(wm_range * scalefactor, m_elevation_sample[0] - state.m_elevation_observer);
			
			// A step counts as a hit if the sample reaches the target, or if a looser test does:
			// half a step nearer (or farther for negative targets), with the elevation raised by
			// the second DEM value times 16 × step.
			if(alt_sample >= state.alt_target || Visibility.altitude((wm_range + (state.alt_target < 0 ? 1 : -1) * wm_resolution/2.0) * scalefactor, m_elevation_sample[0] + m_elevation_sample[1] * 16.0 * wm_resolution - state.m_elevation_observer) >= state.alt_target) {
				// Refines by halving the step over ±step/4 around this range, clamped to
				// [9.5·quality, wm_max_range]; from 4892 with quality 1 and small cells it halves
				// to 38.2 (38.2/2.5 = 15.3 > 9.5), then to 19.1, where 19.1/2.5 = 7.6 stops it.
				if(wm_resolution/2.5 > Math.max(state.quality * 9.5, cellsize)) {
					getMapY(dem, state, Math.max(state.quality * 9.5, wm_range - wm_resolution / 4.0), Math.min(wm_range + wm_resolution/4.0, state.wm_max_range), wm_resolution/2.0);
				} else {
					if(alt_sample >= state.alt_target) {
						// A hit on the window's first sample may have been crossed earlier, so the
						// previous step is rescanned at the same resolution, ending at range+1 to
						// include this sample again.
						if(wm_range == wm_start && wm_range - wm_resolution > 0) {
							getMapY(dem, state, wm_range - wm_resolution, wm_range + 1, wm_resolution);
						} else {
							// One sample can satisfy several successive targets, so each recorded
							// hit advances idx_target and the loop retests the same sample against
							// the next altitude.
							while(alt_sample >= state.alt_target && state.idx_target < state.result.length) {
								// Linear interpolation back toward the previous sample; e.g.
								// alt_last 0.010, alt_sample 0.014, target 0.012, step 20 gives a
								// backoff of 10 units.
								double backoff = Math.min(wm_resolution, Math.max(0, ((alt_sample - state.alt_target) / (alt_sample - alt_last) * wm_resolution)));
								state.result[state.idx_target] = new SightlineTraceResult(new double[] {wm_sample[0] - state.dx * backoff, wm_sample[1] - state.dy * backoff}, wm_resolution, cellsize, wm_range);
								state.idx_target++;
								if(state.idx_target >= state.result.length) return;
								state.alt_target = state.altitudes[state.idx_target];
							}
						}
					}
				}
				// A recursive call may have filled the last target; this level must stop too.
				if(state.idx_target >= state.result.length) return;
			}
			// Reference angle of an elevation 4420 m above the observer's zero, evaluated at the
			// larger of the current ground range and max_14_range.
			double alt_14k = Visibility.altitude(wm_range * scalefactor > max_14_range ? wm_range * scalefactor : max_14_range, 4420.0 - state.m_elevation_observer);
			if(state.alt_target > alt_14k) {
				// Jumping past wm_end ends the loop after this pass; the remaining targets keep
				// null results.
				wm_range = wm_end + 1;
			}
			alt_last = alt_sample;
		}
	}
	
	private TileImage sightline(double[] wm_observer, double m_elevation_observer, DEMTileGrid dem, RGBTileGrid texture[], int[] size, double[] bounds, int quality) throws IOException {
		// Web Mercator units per pixel across the tile bounds.
		double pwm_resolution_x = (bounds[2] - bounds[0]) / size[0];
		double pwm_resolution_y = (bounds[3] - bounds[1]) / size[1];
		// Longitude span of the tile in radians divided by the pixel width, i.e. the bearing angle
		// per column.
		double rad_resolution = (WebMercator.MetersToLatLng(bounds[2], bounds[1])[1] - WebMercator.MetersToLatLng(bounds[0], bounds[1])[1]) / size[0] * Math.PI / 180;
		// Values below 1 become 1, so cellsize and the refinement floor in getMapY stay positive.
		quality = Math.max(1, quality);
		
		int px_width = size[0]; int px_height = size[1];
		// Ridge-line marks for PenInkTracer; only set when the first texture slot is empty.
		boolean[][] pixels = new boolean[px_width][px_height];
		PixelMatrix argb = new PixelMatrix(px_width, px_height);

		// Every pixel starts with all four components at 0xff, the colour also used for misses.
		for(int px = 0; px < px_width; px++) {
			for(int py = 0; py < px_height; py++) {
				argb.setPixel(px, py, new int[] {0xff, 0xff, 0xff, 0xff});
			}
		}

		// Sliding window over traced columns: each iteration shifts center into left, right into
		// center, and stores the new column's results in right.
		SightlineTraceResult[] center = null;
		SightlineTraceResult[] right = null;

		// One extra row below and above, so index y+1 holds row y and center[y+2] stays in bounds
		// for the top row.
		double[] rad_altitudes = new double[px_height + 2];
		for(int y = -1; y < px_height+1; y++) {
			rad_altitudes[y+1] = WebMercator.MetersToLatLng(bounds[0], bounds[1] + y*pwm_resolution_y)[0] * Math.PI / 180;
		}

		// Starting at -2 fills left, center and right before the first drawn column at x = 0.
		for(int x = -2; x < px_width + 2; x ++) {
			double pwm_bearing = x * pwm_resolution_x + bounds[0];
			double rad_bearing = WebMercator.MetersToLatLng(pwm_bearing, bounds[1])[1] * Math.PI / 180;
			
			SightlineTraceState state = new SightlineTraceState(wm_observer, m_elevation_observer, rad_bearing, rad_resolution, rad_altitudes);
			state.quality = quality;
			int r = 4892;
			// Coarse pass with step r, sampling from r/2 to wm_max_range - r/2; getMapY refines
			// near hits.
			getMapY(dem, state, r/2, state.wm_max_range-r/2, r);

			SightlineTraceResult[] left = center;
			center = right;
			right = state.result;
			
			// For the layer with alias "n", pixels whose colour components are all ≤ 1 are painted
			// white below.
			boolean naip = texture != null && texture[0] != null && "n".equals(texture[0].getAlias());
			
			// Hillshade light azimuth relative to this column's bearing, wrapped into [0, 2π).
			double azimuth = 2 * Math.PI - state.bearing + Math.PI / 2 + Math.PI * 4/3;
			if(azimuth >= 2 * Math.PI) azimuth = azimuth - 2 * Math.PI;
			if(azimuth < 0) azimuth = 2 * Math.PI + azimuth;

			double zenith = Math.PI / 4;
			
			if(x >= 0 && x < px_width) {
				// With no texture nothing is painted here; ridge lines are drawn from the pixels
				// array instead.
				if(texture == null) {
				} else for(int y = 0; y < px_height; y++) {
					SightlineTraceResult result = center[y+1];
					if(result != null) {
						if(texture != null && texture[0] != null && "aspect".equals(texture[0].getAlias())) {
							// The second and third DEM values are read as slope and aspect in
							// degrees and converted to radians.
							double slope = dem.interpolateMeters(result.wm_resolution, result.wm_location)[1] * Math.PI / 180;
							double aspect = dem.interpolateMeters(result.wm_resolution, result.wm_location)[2] * Math.PI / 180;
							if(slope == 0) aspect = state.bearing;
							// Hillshade cosine scaled to 0..255 and clamped; flat ground gives
							// cos(π/4) ≈ 0.707, level 180.
							double cos = Math.cos(zenith) * Math.cos(slope)	+ Math.sin(zenith) * Math.sin(slope) * Math.cos(azimuth - aspect);
							int level = (int) Math.min(0xffl, Math.max(0l, Math.round(0xff * cos)));
							// Row y is drawn at px_height - y - 1, so the lowest altitude lands at
							// the bottom of the image.
							argb.setPixel(x, px_height - y - 1, new int[] {0xff, level, level, level});
						} else {
							// Layers are tried in order and the first whose component 0 is nonzero
							// wins; the last layer is used whatever it returns, painting white on
							// zero or near-black "n" pixels.
							for(int i = 0; i < texture.length; i++) {
								if(texture[i] != null) {
									// Resampling zoom follows the hit's cell size, floored at 2.5
									// units.
									int[] pxargb = texture[i].resample(WebMercator.Zoom(Math.max(2.5, result.wm_cellsize)), result.wm_location);
									if(pxargb[0] != 0 || i >= texture.length - 1) {
										argb.setPixel(x, px_height - y - 1, (pxargb[0] == 0 || (naip && pxargb[1] <= 1 && pxargb[2] <= 1 && pxargb[3] <= 1)) ? new int[] {0xff, 0xff, 0xff, 0xff} : pxargb);
										break;
									}
								}
							}
						}
					}
				}
				
				// Also runs when slot 0 is null, as for an alias with a leading comma, so ridges
				// are drawn over the painted layer.
				if(texture == null || texture[0] == null) {
					for(int y = 0; y < px_height; y++) {
						SightlineTraceResult check = center[y+1];
	
						if(check != null) {
							// A hit whose left, right or next-row neighbour is missing lies on an
							// outline and is marked.
							if(left[y+1] == null || right[y+1] == null || center[y+2] == null) {
								pixels[x][y] = true;
							} else {
								// A jump of more than 1.5 steps between this row's hit range and
								// the next row's suggests terrain hidden between them, so the
								// midpoint is tested.
								if((center[y+2].wm_range - check.wm_range) / check.wm_resolution > 1.5) {
									double wm_range = (check.wm_range + center[y+2].wm_range) / 2;
									double[] wm_sample = new double[] {(check.wm_location[0] + center[y+2].wm_location[0]) / 2.0, (check.wm_location[1] + center[y+2].wm_location[1]) / 2.0};
									double scalefactor = WebMercator.getScaleFactor((wm_observer[1] + wm_sample[1]) / 2.0);
									double m_elevation_sample = dem.interpolateMeters(check.wm_resolution, wm_sample)[0];
									// If the midpoint's terrain sits more than one pixel angle
									// below this row's altitude, the row is marked and up to 8
									// rows above are marked while a neighbour column's range
									// differs by a ratio above 5.
									if(Visibility.altitude(wm_range * scalefactor, m_elevation_sample - m_elevation_observer) + rad_resolution < rad_altitudes[y+1]) {
										pixels[x][y] = true;
										for(int i = 1; i <= 8 && y + i < px_height; i++) {
											if(left[y+1+i] == null || center[y+1+i] == null || right[y+1+i] == null) break;
											if(Math.abs((left[y+1+i].wm_range - center[y+1+i].wm_range) / (left[y+1+i].wm_range - check.wm_range)) > 5 ||
												Math.abs((right[y+1+i].wm_range - center[y+1+i].wm_range) / (right[y+1+i].wm_range - check.wm_range)) > 5) {
												pixels[x][y+i] = true;
											} else {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		DrawableImage image = imageProvider.getDrawable(imageProvider.getTile((argb)));
		
		if(texture == null || texture[0] == null) {
			// Pixels are plotted row by row, and after each row the tracer's active region is set
			// to start at that row.
			PenInkTracer penink = new PenInkTracer();
			
			for(int y = 0; y < px_height; y++) {
				for(int x = 0; x < px_width; x++) {
					if(pixels[x][y]) penink.plot(x, y);
				}
				penink.setActiveRegion(0, y, px_width, px_height);
			}
			penink.render(image, 1);
		}
		return imageProvider.getTile((image));
	}
		
	public TileImage getSightlineTile(int z, int x, int y, double lat, double lng, Integer alt, String alias, int q) throws IOException {
		double[] m_observer = WebMercator.LatLngToMeters(lat, lng);

		// Zooms below 2 return no tile.
		if(z < 2) return null;
		
		int tile_count = (int) Math.pow(2, z);
		
		// Wraps coordinates into [0, 2^z); e.g. z = 3, x = -1 becomes 7.
		if(x < 0 || x >= tile_count) { while(x < 0) x+=tile_count; while(x>=tile_count) x-=tile_count; }
		if(y < 0 || y >= tile_count) { while(y < 0) y+=tile_count; while(y>=tile_count) y-=tile_count; }

		double[] bounds = WebMercator.TileBounds(x, WebMercator.GoogleY(y, z), z);
		RGBTileGrid[] texture = null;
		// A leading comma is stripped for the lookup but kept as an empty slot 0, so layers are
		// painted and ridges also drawn; a comma later in the name builds a composite tile source
		// for zooms 6 to 21.
		if(alias != null && alias.length() > 0) {
			String layer = alias;
			if(layer.startsWith(",")) layer = layer.substring(1);
			MapSource source;
			if(layer.indexOf(",") > 0) {
				source = new MapSource();
				source.setType(MapSource.Type.TILE);
				source.setMaxZoom(21);
				source.setMinZoom(6);
				source.setTemplate("/tile/composite/{Z}/{X}/{Y}.png?layer=" + layer);
			} else {
				source = RuntimeProperties.getMapSourceByAlias(layer);
			}
			if(alias.startsWith(",")) texture = new RGBTileGrid[] {null, new RGBTileGrid(source, null)};
			else texture = new RGBTileGrid[] {new RGBTileGrid(source, null)};				
		}
		
		DEMTileGrid dem = new DEMTileGrid();
		// "aspect" replaces any texture so sightline takes the hillshade branch.
		if("aspect".equals(alias)) texture = new RGBTileGrid[] {new RGBTileGrid(RuntimeProperties.getMapSourceByAlias("aspect"), null)};
		// alt is unboxed here, so it must be non-null.
		double elevation_observer = dem.interpolateMeters(9.5, m_observer)[0] + alt;
				
		return sightline(m_observer, elevation_observer, dem, texture, new int[] {256, 256}, bounds, q);
	}
	
	
	/**
	 * az is passed straight through as the bearing in radians and alt as the single target
	 * altitude angle; returns null when the terrain never reaches it.
	 */
	public Waypoint identify(double lat, double lng, int elevation, double alt, double az) {
		double[] wm_observer = WebMercator.LatLngToMeters(lat, lng);
		DEMTileGrid dem = new DEMTileGrid();
		double m_elevation_observer = dem.interpolateMeters(9.5, wm_observer)[0] + elevation;
		SightlineTraceState state = new SightlineTraceState(wm_observer, m_elevation_observer, az, .001, new double[] { alt});
		state.quality = 1;
		
		int r = 0x130;
		getMapY(dem, state, r/2, state.wm_max_range-r/2, r);

		if(state.result[0] == null) return null;
		double[] wm_location = state.result[0].wm_location;
		double[] position = WebMercator.MetersToLatLng(wm_location[0], wm_location[1]);
		
		return new Waypoint(position[0], position[1]);
	}
	

	private boolean visible(DEMTileGrid dem, VisibleTraceState state, double wm_start, double wm_end, double wm_resolution) {
		double wm_range = wm_start;
		ArrayList<Double> recurse = new ArrayList<Double>(); // ranges that need a finer check for obstruction

		while(wm_range <= wm_end) {
			// Cell size grows with distance from both ends; e.g. range 25600 of 100000 gives
			// min(max(9.5, 100), max(152, 290.6)) = 100.
			double cellsize = Math.min(Math.max(9.5, wm_range / 256.0), Math.max(152.0, (state.wm_max_range - wm_range) / 256.0));
			double[] wm_sample = new double[] {state.wm_observer[0] + state.dx * wm_range, state.wm_observer[1] + state.dy * wm_range};
			double scalefactor = WebMercator.getScaleFactor((state.wm_observer[1] + wm_sample[1]) / 2.0);

			double[] m_elevation_sample = dem.interpolateStepMeters(WebMercator.Zoom(wm_resolution), wm_sample)[0];
			double alt_sample = Visibility.altitude(wm_range * scalefactor, m_elevation_sample[0] - state.m_elevation_observer);
			
			// Any sample reaching the target angle blocks the line of sight at once.
			if(alt_sample >= state.alt_target) return false;
			// Near misses under a looser test, with the second DEM value × 4 × step added, are
			// deferred to a finer pass, but only while the step exceeds the cell size.
			if(Visibility.altitude((wm_range + (state.alt_target < 0 ? 1 : -1) * wm_resolution/2.0) * scalefactor, m_elevation_sample[0] + m_elevation_sample[1] * 4.0 * wm_resolution - state.m_elevation_observer) > state.alt_target &&
			   wm_resolution > cellsize) {
				 recurse.add(wm_range);
			}
			wm_range += wm_resolution;
			// Snaps an overshoot of less than half a step onto wm_end; with start 50, step 300 and
			// end 1200, the sample at 1250 becomes 1200.
			if(wm_range > wm_end && wm_range - wm_resolution / 2.0 < wm_end) wm_range = wm_end;
		}
		
		// Runs after the whole coarse pass so a direct hit returns early; each deferred range is
		// rechecked ±step/4 at half the step, clamped to [18, wm_max_range - 50].
		for(Double r : recurse) {
			if(!visible(dem, state, Math.max(18, r - wm_resolution / 4.0), Math.min(r + wm_resolution/4.0, state.wm_max_range - 50), wm_resolution/2.0)) return false;
		}
		return true;
	}
	
	public Pair<Integer, List<POI>> getVisiblePOIs(double lat, double lng, double e, int begin, final double[] bounds) {
		// The observer is placed at least 2 m above the ground.
		double height = Math.max(2.0, e);
		Waypoint wpt_observer = new Waypoint(lat, lng);
		double[] wm_observer = WebMercator.LatLngToMeters(lat, lng);
		DEMTileGrid dem = new DEMTileGrid();
		double m_elevation_observer = dem.interpolateMeters(9.5, wm_observer)[0] + height;
		// Horizon distance on a sphere: arccos(R/(R+h))·R.
		double m_horizon_range = Math.acos(Visibility.m_earth_radius/(m_elevation_observer+Visibility.m_earth_radius))*Visibility.m_earth_radius;
		List<POI> visible = new ArrayList<POI>();
		// Lines are counted from 1, and those with index below begin are skipped; reading stops
		// once 1000 points are visible.
		InputStream is = resourceProvider.getStream("/spcb");
		Charset charset = Charset.forName("UTF-8");
		InputStreamReader reader = new InputStreamReader(is, charset);
		BufferedReader br = new BufferedReader(reader);
		String line; int index = 0;
		try {
			while((line = br.readLine()) != null && visible.size() < 1000) {
				index++;
				if(index < begin) continue;
				String[] cols = line.split(",");
				// Lines without exactly five columns are counted but skipped.
				if(cols.length == 5) {
					// stored columns carry fixed offsets that are removed here
					POI poi = new POI(cols[1], Integer.parseInt(cols[4])-2149, Double.parseDouble(cols[2])-21.49, Double.parseDouble(cols[3])-21.49);
					// Points beyond the sum of the observer's and the point's horizon distances
					// cannot be seen and are skipped.
					if(poi.getPosition().distanceFrom(wpt_observer) > m_horizon_range + Math.acos(Visibility.m_earth_radius/(poi.getElevation()+Visibility.m_earth_radius))*Visibility.m_earth_radius) continue;
					double[] wm_poi = WebMercator.LatLngToMeters(poi.getLat(), poi.getLng());
					VisibleTraceState state = new VisibleTraceState(wm_observer, m_elevation_observer, wm_poi, poi.getElevation());
					if(bounds != null) {
						// bounds holds [min altitude, min bearing, max altitude, max bearing] in
						// degrees; when the max bearing is ≤ 180, bearings above 180 become
						// negative so a window across north works.
						if(state.alt_target * 180 / Math.PI < bounds[0] || state.alt_target * 180 / Math.PI > bounds[2]) continue;
						double bearing = state.bearing * 180 / Math.PI;
						if(bounds[3] <= 180 && bearing > 180) bearing -= 360;
						if(bearing < bounds[1] || bearing > bounds[3]) continue;
					}
					
					// Step is a quarter of the distance, capped at 9784.
					double r = Math.min(9784, state.wm_max_range/4.0);
					double m_initial_range = (m_elevation_observer > 4420.0) ? (Visibility.range(4420.0 - m_elevation_observer, state.alt_target) + r/2.0) : r/2.0;
					// Sampling stops r/2 + 500 units short of the point, so the ground at the
					// point itself is not tested against its own altitude.
					if(visible(dem, state, m_initial_range, state.wm_max_range - r/2.0 - 500, r)) {
						double bearing = state.bearing * 180 / Math.PI;
						if((bounds == null || bounds[3] <= 180) && bearing > 180) bearing -= 360;
						poi.setBearing(bearing);
						poi.setAltitude(state.alt_target * 180 / Math.PI);
						// Distance is converted to ground meters with the midpoint scale factor
						// and rounded.
						poi.setRange((int) Math.round(state.wm_max_range * state.scalefactor));
						visible.add(poi);
					}
				}
			}
		} catch (IOException e1) {
			// A read error ends the scan; the points found so far are still returned.
			e1.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e2) { }
		}
		return new Pair<Integer, List<POI>>(visible.size() < 1000 ? index : index + 1, visible);
	}
}
