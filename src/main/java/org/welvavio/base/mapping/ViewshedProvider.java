/*
 * Renders viewshed tiles. For one map tile and an observer described by the config string, it
 * marks each of the 256×256 pixels as visible or hidden and paints the result into an image.
 * getTile parses the config. viewshed finds the tile's bearing span and nearest range, then builds
 * a fan of 257 rays (ViewshedTraceState) sharing one ViewshedState. getInitialAltitudes seeds
 * these rays near the observer. checkVisible then advances the two rays bracketing each pixel
 * through step, keeping a running maximum altitude angle per range cell. Rays only move outward,
 * so pixels handled later reuse the terrain already scanned.
 */
package org.welvavio.base.mapping;

import java.io.IOException;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewshedProvider implements ITileSource, InitializingBean {

	@Autowired
	public ImageProvider imageProvider;
	@Autowired
	public TileProvider tileProvider;

	/**
	 * Spring uses this constructor, injects both fields and then calls afterPropertiesSet, so
	 * registration waits for injection.
	 */
	public ViewshedProvider() {
	}
	
  /**
   * Both collaborators come from the map before init runs, because init needs tileProvider.
   */
  public ViewshedProvider(ComponentMap components) {
    this.imageProvider = components.get(ImageProvider.class);
    this.tileProvider = components.get(TileProvider.class);
    init();
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    init();
  }

  public void init() {
    // Registers under "vs", the only code getTile(code, ...) answers; other codes get null.
    tileProvider.addTileSource("vs", this);
  }

	@Override
	public TileImage getTile(String code, String config, boolean dark, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		if("vs".equals(code)) {
			return getTile(config, z, x, y);
		}
		return null;
	}

	/**
	 * Interpolates between the two traces bracketing the bearing. Example: bounds [0, 0.255] with
	 * 255 samples give 0.001 rad per trace, so bearing 0.0123 uses traces 12 and 13 with pct 0.3.
	 * On an exact sample, left equals right and pct is 0.
	 */
	public boolean checkVisible(ViewshedState viewshed, double rad_bearing, double wm_range, double altitude, double[] bounds_bearing, int samples_bearing, ViewshedTraceState[] traces) {
		boolean visible = true;
		
		double resolution_bearing = (bounds_bearing[1] - bounds_bearing[0]) / samples_bearing;
		int left = (int) Math.floor((rad_bearing - bounds_bearing[0]) / resolution_bearing);
		int right = (int) Math.ceil((rad_bearing - bounds_bearing[0]) / resolution_bearing);
		double pct = (rad_bearing - traces[left].rad_bearing) / resolution_bearing;
		// Range cell past wm_base_range. For example, base 10000, resolution 9.55 and range 10100
		// give cell 10. The farthest pixel is at most a tile diagonal (about 362 pixels) beyond
		// the nearest border point, which fits the 400 slots.
		int idx_target = (int) Math.floor((wm_range - viewshed.wm_base_range) / viewshed.wm_resolution);
		// Advances whichever trace lags, within half a step of the shorter range, until both reach
		// the target cell. It fails early once the interpolated running maximum already blocks the
		// pixel. A later pixel whose cell is already passed skips the loop.
		while(traces[left].idx_range < idx_target || traces[right].idx_range < idx_target) {
			int idx_range = Math.min(traces[left].idx_range, traces[right].idx_range);
			double alt_max = traces[left].max_altitudes[idx_range] * (1 - pct) + traces[right].max_altitudes[idx_range] * pct;
			if(alt_max > altitude) return false;
			double wm_range_min = Math.min(traces[left].wm_range, traces[right].wm_range);
			double step = viewshed.wm_resolution;
			// Inside the base range the step may grow to 1/1024 of the smaller of the distance
			// covered and the distance left, so the approach is crossed in fewer steps.
			if(wm_range_min < viewshed.wm_base_range)
				step = Math.max(step, Math.min(wm_range_min, viewshed.wm_base_range - wm_range_min) / 1024);
			if(traces[left].wm_range - wm_range_min < step / 2) step(viewshed, traces[left], step);
			if(traces[right].wm_range - wm_range_min < step / 2) step(viewshed, traces[right], step);
			visible = true;
		}
		double alt_max = traces[left].max_altitudes[idx_target] * (1 - pct) + traces[right].max_altitudes[idx_target] * pct;
		return (alt_max <= altitude) ? visible : false;
	}
	
	/**
	 * Moves one trace outward and records the altitude angle of the DEM there as a running
	 * maximum.
	 */
	public void step(ViewshedState viewshed, ViewshedTraceState trace, double step) {
		// A step that would cross wm_base_range is clipped so the trace lands exactly on it.
		if(trace.wm_range < viewshed.wm_base_range && trace.wm_range + step > viewshed.wm_base_range) 
			step = viewshed.wm_base_range - trace.wm_range;
		else if(trace.wm_range < viewshed.wm_base_range & trace.m_elevation_last >= 0) {
			double scalefactor = WebMercator.getScaleFactor(viewshed.wm_observer[1] + trace.wm_range * trace.dy / 2);
			step = Math.min((viewshed.wm_base_range - trace.wm_range), Math.max(step, Visibility.stepSize(trace.max_altitudes[trace.idx_range], trace.wm_range * scalefactor, trace.m_elevation_last - viewshed.m_elevation_observer)));
		}
		trace.wm_range += step;
		double[] wm_sample = new double[] {viewshed.wm_observer[0] + trace.wm_range * trace.dx, viewshed.wm_observer[1] + trace.wm_range * trace.dy};
		double scalefactor = WebMercator.getScaleFactor((viewshed.wm_observer[1] + wm_sample[1]) / 2);
		trace.m_elevation_last = viewshed.dem.interpolateMeters(step, wm_sample)[0];
		double alt_sample = Visibility.altitude(trace.wm_range * scalefactor, trace.m_elevation_last - viewshed.m_elevation_observer);
		// Only samples beyond wm_base_range open a new cell; everything nearer accumulates into
		// cell 0.
		if(trace.wm_range > viewshed.wm_base_range) trace.idx_range += 1;
		// Taking at least the previous cell's value keeps max_altitudes non-decreasing, so
		// checkVisible can read any passed cell directly.
		trace.max_altitudes[trace.idx_range] = Math.max(alt_sample, trace.max_altitudes[Math.max(0, trace.idx_range - 1)]);		
	}
	
	/**
	 * Seeds traces near the observer, where neighbouring rays are under half a cell apart. It
	 * walks rings one resolution apart, samples the DEM once per group of bearings, and
	 * interpolates across the group into max_altitudes[0]. Example: 9.55 m and 0.001 rad give
	 * groups capped at 255 at first, and the loop ends near 4775 m, where range·sin(0.001) reaches
	 * half a cell.
	 */
	public void getInitialAltitudes(ViewshedState viewshed, ViewshedTraceState[] traces, double[] bounds_bearing, int samples_bearing, double alt_max) {
		double wm_range =viewshed.wm_resolution;
		double wm_resolution = viewshed.wm_resolution;
		double rad_resolution = (bounds_bearing[1] - bounds_bearing[0]) / samples_bearing;

		double wm_cell_size = Math.sin(rad_resolution) * wm_range;
		while((wm_range < viewshed.wm_base_range ) && (wm_cell_size < viewshed.wm_resolution / 2)) {
			int samples_per_cell = Math.min((int) Math.round(wm_resolution / wm_cell_size), samples_bearing);
			int iterations = (int) Math.ceil((double) samples_bearing / samples_per_cell);
			// Math.PI exceeds any altitude angle produced here, so it serves as the starting
			// minimum.
			double alt_min = Math.PI;
			for(int i = 0; i < iterations; i++) {
				double bearing1 = bounds_bearing[0] + samples_per_cell * rad_resolution * i;
				double dx = Math.cos(Math.PI/2 - bearing1);
				double dy = Math.sin(Math.PI/2 - bearing1);
				double m_e1 = viewshed.dem.interpolateMeters(wm_resolution, new double[] {viewshed.wm_observer[0] + wm_range * dx, viewshed.wm_observer[1] + wm_range * dy})[0];
				double sf1 = WebMercator.getScaleFactor(viewshed.wm_observer[1] + wm_range * dy / 2);
				
				double bearing2 = bounds_bearing[0] + samples_per_cell * rad_resolution * (i + 1);
				dx = Math.cos(Math.PI/2 - bearing2);
				double dy2 = Math.sin(Math.PI/2 - bearing2);
				double m_e2 = viewshed.dem.interpolateMeters(wm_resolution, new double[] {viewshed.wm_observer[0] + wm_range * dx, viewshed.wm_observer[1] + wm_range * dy2})[0];
				double sf2 = WebMercator.getScaleFactor(viewshed.wm_observer[1] + wm_range * dy2 / 2);
				
				double alt_e1 = Visibility.altitude(wm_range * sf1, m_e1 - viewshed.m_elevation_observer);
				double alt_e2 = Visibility.altitude(wm_range * sf2, m_e2 - viewshed.m_elevation_observer);
				alt_min = Math.min(Math.min(alt_min, alt_e1), alt_e2);
				
				for(int j = 0; j < samples_per_cell; j++) {
					// The last group may run past samples_bearing; those indexes are skipped.
					if(i * samples_per_cell + j < samples_bearing) {
						int idx = i * samples_per_cell + j;
						traces[idx].wm_range = wm_range;
						// Linear weight of this trace between the group's two end bearings.
						double pct = (traces[idx].rad_bearing - bearing1) / (bearing2 - bearing1);
						traces[idx].max_altitudes[0] = Math.max(((1 - pct) * alt_e1 + pct * alt_e2), traces[idx].max_altitudes[0]);
					}					
				}
			}
			// stop once every sampled altitude in this ring is above the highest possible target altitude
			double min_cell_alt = alt_min;
			if(min_cell_alt > alt_max) break;
			wm_range += wm_resolution;
			wm_cell_size = wm_range * Math.sin(rad_resolution);
		}
	}

	/**
	 * Returns the tile's visibility mask, indexed [x][y] like the DEM tile reads.
	 */
	public boolean[][] viewshed(double[] wm_observer, double m_elevation_observer, DEMTileGrid dem, int tz, int tx, int tms_y) throws IOException {
		int ty = WebMercator.GoogleY(tms_y, tz);
		// DEM data is read at zoom 14 at most; deeper tiles use its coarser resolution as the
		// range cell size.
		int z = Math.min(tz, 14);
		double wm_resolution = WebMercator.Resolution(z);
		// Inverted start values let the first border bearing set both the min and the max.
		double[] bounds_bearing_1 = new double[] {Math.PI * 2, -Math.PI * 2};
		double[] bounds_bearing_2 = new double[] {Math.PI * 2, -Math.PI * 2};
		// Starting upper bound, lowered by min over the border ranges.
		double wm_base_range = 25512548;
		int m_elevation_max = 0;
		double min_scale_factor = 1;

		DEMTile match = DEMTile.getTMS(z, tx, ty);
		
		// Without DEM data the tile is reported fully hidden.
		if(match == null) return new boolean[256][256];

		// One pass finds the highest elevation. From border pixels only, it also finds the nearest
		// range and the bearing span in two conventions.
		for(int x = 0; x < 256; x++)
			for(int y = 0; y < 256; y++) {
				m_elevation_max = Math.max(match.readMeters(x, y)[0], m_elevation_max);
				if(x == 0 || y == 0 || x == 255 || y == 255) {
					double[] wm_location = WebMercator.PixelsToMeters(tx * 256 + x, ty * 256 + (255-y), tz);
					double bearing = Visibility.bearing(wm_observer, wm_location);
					double wm_range = Math.sqrt(Math.pow(wm_location[1] - wm_observer[1], 2) + Math.pow(wm_location[0] - wm_observer[0], 2));
					min_scale_factor = Math.min(min_scale_factor, WebMercator.getScaleFactor((wm_observer[1] + wm_location[1]) / 2));
					bounds_bearing_1[0] = Math.min(bearing, bounds_bearing_1[0]);
					bounds_bearing_1[1] = Math.max(bearing, bounds_bearing_1[1]);
					// Maps bearings into (-π, π] so a tile straddling north stays contiguous.
					// Border bearings 6.2 and 0.1 give a span of 6.1 in [0, 2π), but [-0.083, 0.1]
					// here.
					if(bearing > Math.PI) bearing -= Math.PI * 2;
					bounds_bearing_2[0] = Math.min(bearing, bounds_bearing_2[0]);
					bounds_bearing_2[1] = Math.max(bearing, bounds_bearing_2[1]);
					wm_base_range = Math.min(wm_base_range, wm_range);
				}
			}
		
		double[] wm_min = WebMercator.PixelsToMeters(tx * 256, ty * 256, tz);
		double[] wm_max = WebMercator.PixelsToMeters(tx * 256 + 255, ty * 256 + 255, tz);
		// An observer inside the tile sees it from range 0 in every direction.
		if(wm_observer[0] > wm_min[0] && wm_observer[0] < wm_max[0] && wm_observer[1] > wm_min[1] && wm_observer[1] < wm_max[1]) wm_base_range = 0;
		
		// A span over π means the tile straddles north, unless the observer is within 1.5 cells.
		// In that case a wide span is real and [0, 2π) is kept.
		boolean wrapped = (bounds_bearing_1[1] - bounds_bearing_1[0] > Math.PI && wm_base_range > 1.5 * wm_resolution);
		double[] bounds_bearing = wrapped ? bounds_bearing_2 : bounds_bearing_1;
		int samples_bearing = 255;
		
		ViewshedState viewshed = new ViewshedState(wm_observer, m_elevation_observer, wm_base_range, wm_resolution, dem);
		ViewshedTraceState[] traces = new ViewshedTraceState[samples_bearing + 2];
		boolean[][] mask = new boolean[256][256];

		// If the tile lies beyond the sum of both horizon arcs, R·acos(R/(R+h)) for the observer
		// and for the highest point, nothing can be visible.
		if(wm_base_range * min_scale_factor > Math.acos(Visibility.m_earth_radius / (m_elevation_observer + Visibility.m_earth_radius)) * Visibility.m_earth_radius + Math.acos(Visibility.m_earth_radius / (m_elevation_max + Visibility.m_earth_radius)) * Visibility.m_earth_radius) return mask;

		double rad_resolution_bearing = (bounds_bearing[1] - bounds_bearing[0]) / samples_bearing;

		for(int i = 0; i < samples_bearing + 2; i++)
			traces[i] = new ViewshedTraceState(bounds_bearing[0] + i * rad_resolution_bearing);
		
		// Seeding stops once a ring rises above the altitude of the tile's highest point seen from
		// the tile's nearest range.
		getInitialAltitudes(viewshed, traces, bounds_bearing, samples_bearing, Visibility.altitude(wm_base_range * min_scale_factor, m_elevation_max - m_elevation_observer));
				
		for(int x = 0; x < 256; x++)
			for(int y = 0; y < 256; y++) {
				double[] wm_location = WebMercator.PixelsToMeters(tx * 256 + x, ty * 256 + (255-y), tz);
				double bearing = Visibility.bearing(wm_observer, wm_location);
				double wm_range = Math.sqrt(Math.pow(wm_location[1] - wm_observer[1], 2) + Math.pow(wm_location[0] - wm_observer[0], 2));
				double scalefactor = WebMercator.getScaleFactor((wm_observer[1] + wm_location[1]) / 2);
				int m_elevation = match.readMeters(x, y)[0];
				// Each target is raised 0.67 m above the DEM surface before testing.
				double altitude = Visibility.altitude(wm_range * scalefactor, m_elevation - m_elevation_observer + 0.67);
				// Applies the same unwrapping as the border pass, so pixel bearings match the
				// chosen bounds.
				if(wrapped && bearing > Math.PI) bearing -= Math.PI * 2;
				mask[x][y] = checkVisible(viewshed, bearing, wm_range, altitude, bounds_bearing, samples_bearing, traces);
			}
		return mask;
	}
	
	/**
	 * Config is lat "b" lng, optionally "e" height, optionally "c" RRGGBB. For example,
	 * "45.1b7.2e30cff8800" gives observer 45.1, 7.2, height 30 m and color ff8800. Height defaults
	 * to 20 and is at least 2; color defaults to opaque red.
	 */
	public TileImage getTile(String config, int z, int x, int y) throws IOException {
		String[] color_parts = config.split("c");
		String[] height_parts = color_parts[0].split("e");
		String[] latlng_parts = height_parts[0].split("b");
		double height = height_parts.length > 1 ? (Math.max(2, Double.parseDouble(height_parts[1]))) : 20;
		int[] visible_argb = new int[] {255, 255, 0, 0};
		if(color_parts.length > 1)
			visible_argb = new int[] {255, Integer.parseInt(color_parts[1].substring(0, 2), 16), Integer.parseInt(color_parts[1].substring(2, 4), 16), Integer.parseInt(color_parts[1].substring(4, 6), 16)};
		double[] wm_observer = WebMercator.LatLngToMeters(Double.parseDouble(latlng_parts[0]), Double.parseDouble(latlng_parts[1]));
		DEMTileGrid dem = new DEMTileGrid();
		double m_elevation_observer = dem.interpolateMeters(14, wm_observer)[0];

		// Observer height is added to the ground elevation interpolated at the observer.
		boolean[][] grid = viewshed(wm_observer, m_elevation_observer + height, dem, z, x, y);
		
		PixelMatrix argb = new PixelMatrix(256, 256);
		// Hidden pixels are fully transparent.
		int[] hidden_argb = new int[] {0, 0, 0, 0};
		for(int px = 0; px < 256; px++)
			for(int py = 0; py < 256; py++)
				argb.setPixel(px, py, grid[px][py] ? visible_argb : hidden_argb);
		return imageProvider.getTile(argb);
	}

}
