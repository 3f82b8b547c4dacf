package org.welvavio.base.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SolarInfoProvider implements ITileSource, InitializingBean {

	@Autowired
	private ImageProvider imageProvider;

	@Autowired
	private TileProvider tileProvider;
	
	public SolarInfoProvider() { }
	
	public SolarInfoProvider(ComponentMap components) {
		this.imageProvider = components.get(ImageProvider.class);
		this.tileProvider = components.get(TileProvider.class);
		init();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	private void init() {
		// Registers under the code "sl", which is the only code getTile answers; every other code
		// gets null. Both construction paths call init, so each instance registers once.
		tileProvider.addTileSource("sl", this);
	}

	@Override
	public TileImage getTile(String code, String config, boolean dark, int z, int x, int y, float scale, boolean hidpi) throws IOException {
		if ("sl".equals(code)) {
			return getSunlightTile(config, z, x, y);			
		}
		return null;
	}
	
	private double getNormal(int z, int x, int y, int px, int py, double azimuth, double altitude, DEMTileGrid dem) throws IOException {
		DEMTile tile = DEMTile.getTMS(z, x, y);
		double slope = Math.toRadians(tile.getSlope(px, py));
		double aspect = Math.toRadians(tile.getAspect(px, py));
		
		// hack to avoid discontinuity in the case of a horizontal slope
		if (slope == 0) {
			aspect = azimuth;
		}
		// Converts altitude to the zenith angle. With the sun overhead (altitude π/2) the zenith
		// is 0 and the result reduces to cos(slope), so flat ground gives 1.
		altitude = Math.PI / 2 - altitude;
		// The clamp gives 0 for faces turned away from the sun, never a negative value.
		return Math.max(Math.sin(altitude) * Math.sin(slope) * Math.cos(azimuth - aspect) + Math.cos(altitude) * Math.cos(slope), 0);
	}
	
	private boolean walk(SolarTraceState state, double[] wm_location, double m_elevation_location, double wm_resolution, double range_max, double wm_range) {
		
		// The solar position algorithm's convention for azimuth angle is different than the standard cartesian 
		// convention (it's measured clockwise instead of counterclockwise from due east) so PI/2 corrects for that.
		double dx = Math.cos(Math.PI / 2 - state.azimuth);
		double dy = Math.sin(Math.PI / 2 - state.azimuth);
	
		// Returns true only if no sample up to range_max rises above the solar altitude. If
		// wm_range already reaches range_max, it returns true without sampling.
		while(wm_range < range_max) {
			double[] wm_sample = {wm_location[0] + wm_range * dx, wm_location[1] + wm_range * dy};
			// The scale factor at the mid latitude of the ray converts Mercator distance to ground
			// metres.
			double scalefactor = WebMercator.getScaleFactor((wm_location[1] + wm_sample[1])/2.0d);
			double m_elevation_sample = state.dem.interpolateMeters(wm_resolution, wm_sample)[0];
			double alt_sample = Visibility.altitude(wm_range * scalefactor, m_elevation_sample - m_elevation_location);
			if (alt_sample > state.altitude) return false;

			// elevation delta required from sample terrain intersection point to exceed the solar altitude
			double deltaA = state.altitude;
			double distance = wm_range * scalefactor; 
			double alt_corr = Visibility.deltaElevation(distance, deltaA);

			// make some conservative assumptions:
			//    1: that the terrain intersection point is well-modeled by whatever resolution we are using to sample
			//    2: as the radial linear range we have covered increases, our confidence in the resolution increases
			wm_range += Math.max(wm_resolution, m_elevation_location - m_elevation_sample + alt_corr / 2d);
			// The sampling resolution never shrinks, never drops below 9.5 and grows linearly with
			// range.
			wm_resolution = Math.max(wm_resolution, Math.max(9.5, 0.13052619222005157 * wm_range));
		}
		return true;		
	}
	
	private boolean checkIlluminated(SolarTraceState state, double[] wm_location, int px, int py, boolean quality) {
		double wm_resolution = WebMercator.Resolution(state.zoom);
		double m_elevation_location = state.dem.interpolateMeters(wm_resolution, wm_location)[0];
		
		// visibility through floating atmospheric layer is only possible if solar altitude > 0
		double max_14_range = Math.min(Visibility.range(4420.0 - m_elevation_location, state.altitude), Visibility.rangeForMaxAltitude(m_elevation_location - 4420.0));
		
		double max_range;
		if (quality) {
			max_range = max_14_range;
		} else {
			// The fast mode traces only a short first leg. Blocks of 8×8 pixels settle most
			// locations.
			max_range = Math.min(max_14_range, 8.0 * wm_resolution / 0.13);
		}
		
		// Starts one resolution step out so the location's own cell is not sampled.
		boolean trace = walk(state, wm_location, m_elevation_location, wm_resolution, max_range, wm_resolution);
		if (! trace || quality) return trace;

		// Each 8×8 pixel block shares one cache cell. Pixel 255 maps to cell 31 of the 32×32
		// arrays.
		int xoff = px / 8;
		int yoff = py / 8;
		
		// A location higher than a known lit point in its block counts as lit, and one lower than
		// a known shadowed point counts as shadowed. The initial sentinels keep these tests from
		// firing until a block records a result.
		if (m_elevation_location > state.min_visible[xoff][yoff]) return true;
		if (m_elevation_location < state.max_hidden[xoff][yoff]) return false;
			
		// if we're here, then we have a location which is neither higher than some known visible point in this block
		// nor lower than some known hidden point. Continue the trace from where the short walk ended
		trace = walk(state, wm_location, m_elevation_location, wm_resolution, max_14_range, max_range);
		if (trace) 
			state.min_visible[xoff][yoff] = Math.min(state.min_visible[xoff][yoff], m_elevation_location);
		if (! trace) 
			state.max_hidden[xoff][yoff] = Math.max(state.max_hidden[xoff][yoff], m_elevation_location);
		
		return trace;
	}

	private float illuminated(SolarTraceState state, int px, int py, boolean quality) throws IOException {
		// find whether a location is illuminated. A location is considered illuminated if
		// it is facing the sun, and it has clear line of sight to the solar disc.

		if (state.visible[px][py] >= 0) return state.visible[px][py];

		// Starts as the surface's facing to the sun. It is cut to 0 below if the line of sight is
		// blocked.
		state.visible[px][py] = (float) getNormal(state.zoom, state.tx, state.ty, px, py, state.azimuth, state.altitude, state.dem);
		if (state.visible[px][py] <= 0) {
			state.visible[px][py] = 0;
			return 0;
		}

		// The pixel y is flipped because TMS pixel rows count from the bottom of the tile.
		double[] wm_location = WebMercator.PixelsToMeters(state.tx*256+px, state.ty*256+(255-py), state.zoom);
		double m_elevation = state.dem.readMeters(state.resolution, wm_location)[0];
		
		boolean inferred = false;
		// Neighbours must lie strictly inside 1..254 so the recursion stays in the array. Every
		// step moves one pixel along a fixed axis, so the recursion depth stays below 255.
		if (px + state.dx[0] > 0  && px + state.dx[0] < 255 && px + state.dx[1] > 0  && px + state.dx[1] < 255
				&& state.dy[0] + py > 0  && state.dy[0] + py < 255 && state.dy[1] + py > 0  && state.dy[1] + py < 255) { 
			illuminated(state, px + state.dx[0], state.dy[0] + py, quality);
			illuminated(state, px + state.dx[1], state.dy[1] + py, quality);
		
			double scalefactor = WebMercator.getScaleFactor(wm_location[1]);
			double dx = Math.cos(Math.PI / 2 - state.azimuth);
			double dy = Math.sin(Math.PI / 2 - state.azimuth);
			double[] wm_sample = new double[2];
			wm_sample[0] = wm_location[0] + (state.resolution ) * dx;
			wm_sample[1] = wm_location[1] + (state.resolution ) * dy;
			double m_elevation_sample = state.dem.interpolateMeters(state.resolution, wm_sample)[0];
			double alt_sample = Visibility.altitude((state.resolution ) * scalefactor, m_elevation_sample - m_elevation);
			if (alt_sample < state.altitude && state.visible[px + state.dx[0]][state.dy[0] + py] > 0 && state.visible[px + state.dx[1]][state.dy[1] + py] > 0) {
				// If we are not blocked, and two points upwind of us are not blocked, then we can assume we are not blocked.
				inferred = true;
			} else if (alt_sample > state.altitude && state.visible[px + state.dx[0]][state.dy[0] + py] == 0 && state.visible[px + state.dx[1]][state.dy[1] + py] == 0) {
				// If we are blocked and two points upwind are blocked, we are blocked. Note that it is possible, e.g. at the corner of
				// a ridgeline formation, for this assumption to be wrong.
				inferred = true;
				state.visible[px][py] = 0;
			}
		}
		
		// A full trace runs only when the neighbours could not settle the result.
		if (! inferred) {
			if (! checkIlluminated(state, wm_location, px, py, quality)) {
				state.visible[px][py] = 0;
			}
		}
		return state.visible[px][py];
	}
	
	private float[][] illuminated(double[] azimuth, double[] altitude, DEMTileGrid dem, int tz, int tx, int gy) throws IOException {
		// returns a float array of illumination values summed over all solar positions
		// and normalized; 0 means this location is in total shadow.
		
		int ty = WebMercator.GoogleY(gy, tz);
		// Elevation data is used at zoom 14 at most. Without a tile the mask is all zero, which
		// means full shadow.
		int z = Math.min(tz, 14);
		if (DEMTile.getTMS(z, tx, ty) == null) return new float[256][256];
		
		float[][] mask = new float[256][256];
		
		// The divisor is a getNormal-like sum that uses avg_alt as the slope and π as the aspect.
		// With no solar positions the loops do not run and the mask stays all zero.
		double sum_alt = 0d;
		for(double anAltitude : altitude) sum_alt += anAltitude;
		double avg_alt = sum_alt / altitude.length;
		double sum_normal = 0d;
		for(int i=0; i<azimuth.length; i++) {
			sum_normal += Math.max(Math.sin(altitude[i]) * Math.sin(avg_alt) * Math.cos(Math.PI - azimuth[i]) + Math.cos(altitude[i]) * Math.cos(avg_alt), 0);
		}
		for (int i=0; i<azimuth.length; i++) {
			double a = azimuth[i];
			double h = altitude[i];
			SolarTraceState state = new SolarTraceState(a, h, dem, tz, tx, ty);
			for(int x=0; x<256; x++) {
				for(int y=0; y<256; y++) {
					// The first position resets each pixel and the last one divides by sum_normal.
					if (i == 0) mask[x][y] = 0;
					// The slower full-range trace is used only for a single solar position.
					mask[x][y] += illuminated(state, x, y, azimuth.length == 1);
					if (i == azimuth.length - 1)mask[x][y] = mask[x][y] / ((float) sum_normal);
				}
			}
		}
		return mask;
	}
	
	private TileImage getSunlightTile(String config, int z, int x, int y) throws IOException {
		// at low zoom levels, return a blank tile without computing anything
		if (z <= 10) {
			return imageProvider.getTile(256);
		}
		
		ArrayList<Double> azimuths = new ArrayList<Double>();
		ArrayList<Double> altitudes = new ArrayList<Double>();

		int[] hours = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
		int minutes = 0;

		// "today" optionally takes "-HHMM". Days before 8 map to the 1st, days before 24 map to
		// the 15th, and later days map to the 1st of the next month. December wraps to month 1.
		if (config.startsWith("today")) {
			// map the current date onto the 1st or 15th of a month
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int day_bucket;
			if (day < 8) {
				day_bucket = 1;
			} else if (day < 24) {
				day_bucket = 15;
			} else {
				day_bucket = 1;
				month = month + 1;
			}
			if (month > 12) month = 1;
			String time = null;
			if (config.indexOf("-") > 0) {
				time = config.split("-")[1];
			}
			config = month + "-" + day_bucket; 
			if (time != null) {
				config = config + "-" + time;
			}
		}
		
		// A dash at index 4 marks a four-digit month-day, so "0615-1230" becomes "06-15-1230".
		if (config.indexOf("-") == 4) {
			config = config.substring(0, 2) + "-" + config.substring(2);
		}

		String[] cfg = config.split("-");
		// The third field is HHMM, so 1230 gives hour 12 and minute 30. "average" keeps all 24
		// hours.
		if (cfg.length > 2 && "average".equals(cfg[2]) == false) {
			hours = new int[1];
			hours[0] = Integer.parseInt(cfg[2]);
			minutes = hours[0] % 100;
			hours[0] = (hours[0] - minutes) / 100;
		}
		
		for (int i : hours) {
			int h = i;
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if (cfg.length > 0) cal.set(Calendar.MONTH, Integer.parseInt(cfg[0]) - 1);
			if (cfg.length > 1) cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cfg[1]));
			cal.set(Calendar.HOUR_OF_DAY, h);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, 0);
			date = cal.getTime();
			
			double[] bounds = WebMercator.TileLatLngBounds(x, WebMercator.GoogleY(y, z), z);
			double[] position = getSolarPosition((bounds[0] + bounds[2]) * Math.PI / 360d, (bounds[1] + bounds[3]) * Math.PI / 360d, date);
			// include hours with a solar altitude above 0.15 radians, or any hour with the sun
			// above the horizon when a single hour is requested
			if (position[1] > 0.15 || (position[1] > 0d && hours.length == 1)) {
				azimuths.add(position[0]);
				altitudes.add(position[1]);
			}
		}

		boolean gradient = false;
		
		// when averaging over several hours, show a gradient instead of a binary result
		if (cfg.length > 3 || hours.length > 1) gradient = true;
	
		double[] azimuth = new double[azimuths.size()];
		double[] altitude = new double[altitudes.size()];
		
		for (int i=0; i<azimuth.length; i++) {
			azimuth[i] = azimuths.get(i);
			altitude[i] = altitudes.get(i);
		}
		
		DEMTileGrid dem = new DEMTileGrid();
		float[][] grid = illuminated(azimuth, altitude, dem, z, x, y);
		PixelMatrix argb = new PixelMatrix(256, 256);
		int[] clear = {0, 0, 0, 0};
		for(int px=0; px<256; px++) {
			for(int py=0; py<256; py++) {
				int[] color = clear;
				// Negative values stay transparent. Below 0.5 the level is doubled, so 0.25 gives
				// level 128 and colour {255,128,128,127}.
				if (grid[px][py] >= 0 && grid[px][py] < 0.5) {
					// low illumination; shaded from blue to yellow
					int level = Math.min(255, Math.round(grid[px][py] * 255f * 2f));
					if (!gradient) level = grid[px][py] > 0 ? 255 : 0;
					color = new int[]{255, level, level, 255-level};
				} else if (grid[px][py] >= 0.5) {
					// high illumination; shaded from yellow to red
					int level = Math.max(0, 255 - (int) Math.round((grid[px][py] - 0.5) * 255d * 2d));
					if (! gradient) level = 255;
					color = new int[]{255, 255, level, 0};
				}
				argb.setPixel(px, py, color);
			}
		}
		return imageProvider.getTile(argb);
	}
	
	/**
	 * Samples 12 months × 10 days × 144 ten-minute steps. Exposure is -1 below the horizon, 1 when
	 * lit and 0 when blocked. Times are minutes after midnight, and angles are rounded degrees.
	 */
	public IJSONObject getSunlightInfo(double lat, double lng) {
	// Lat and lng are in degrees
	
		DEMTileGrid dem = new DEMTileGrid();
		double[] wm_location = WebMercator.LatLngToMeters(lat, lng);
		double m_elevation = dem.interpolateMeters(9.5, wm_location)[0];

		int[] months = {0,1,2,3,4,5,6,7,8,9,10,11};
		int[] days = {1,4,7,10,13,16,19,22,25,28};
		int[] hours = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
		int[] minutes = {0,10,20,30,40,50};

		IJSONArray times = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray visibility = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray azimuth = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray altitude = RuntimeProperties.getJSONProvider().getJSONArray();
		IJSONArray names = RuntimeProperties.getJSONProvider().getJSONArray();

		for (int h : hours) {
			for (int m : minutes) {
				times.add(h*60 + m);
			}
		}

		for (int month : months) {
			for (int d : days) {
				names.add((month+1) + "/" + d);
				IJSONArray visible = RuntimeProperties.getJSONProvider().getJSONArray();
				visibility.add(visible);
				IJSONArray az = RuntimeProperties.getJSONProvider().getJSONArray();
				azimuth.add(az);
				IJSONArray alt = RuntimeProperties.getJSONProvider().getJSONArray();
				altitude.add(alt);
		
				for (int h : hours) {
					for (int m : minutes){
						Date date = new Date();
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DAY_OF_MONTH, d);
						cal.set(Calendar.HOUR_OF_DAY, h);
						cal.set(Calendar.MINUTE, m);
						cal.set(Calendar.SECOND, 0);
						double[] position = getSolarPosition(lat * Math.PI / 180d, lng * Math.PI / 180d, cal.getTime());
						az.add(Math.round(position[0] * 180d / Math.PI));
						alt.add(Math.round(position[1] * 180d / Math.PI));
						if (position[1]  < 0) {
							visible.add(-1);
						} else{
							// Only the angles and the elevation grid are read by walk. The tile
							// indices 0,0 play no part.
							SolarTraceState state = new SolarTraceState(position[0], position[1], dem, 14, 0, 0);
							double max_14_range = Math.min(Visibility.range(4420.0 - m_elevation, state.altitude), Visibility.rangeForMaxAltitude(m_elevation - 4420.0));
							visible.add(walk(state, wm_location, m_elevation, 9.5, max_14_range, 9.5) ? 1 : 0);
						}
					}
				}
			}
		}
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("times", times);
		json.put("dates", names);
		json.put("exposure", visibility);
		json.put("azimuth", azimuth);
		json.put("altitude", altitude);
		return json;
	}

	/** Get the solar position (azimuth, altitude in radians) at a given latitude and
	 *  longitude in radians and a given time.
	 */
	private static double[] getSolarPosition(double lat, double lng, Date date) {
		double n, M, L, w, e, E, oblecl, x, y, r, v, gmst0, lon, x1, y1, z, xequat, yequat, zequat, ra, decl, rahours, sidtime, ha, xhor, yhor, zhor;
		// The deprecated Date getters read these fields in the default time zone.
		double day = date.getDate();
		double month = date.getMonth() + 1;
		double year = date.getYear() + 1900;
		double hour = date.getHours();
		hour += date.getMinutes()/60d;

		// The day count is 1 on 2000-01-01: 734000 − 3500 + 30 + 1 − 730530.
		n = 367*year - Math.floor((Math.floor((month+9)/12) + year)*7/4) + Math.floor(275*month/9) + day - 730530d;
		w = 8.219366312879496e-07 * n + 4.938241566909764;
		e = 0.016709 - 1.151e-09 * n;
		M = 0.01720196961933223 * n + 6.214192441848251;
		oblecl = 0.4090929593627069 - 6.2186081248557965e-09 * n;
		L = w + M;
		// This is a one-step approximation of the eccentric anomaly from M and e.
		E = M + Math.sin(M) * e * (Math.cos(M) * e + 1);
		x = Math.cos(E) - e;
		y = Math.sin(E) * Math.sqrt(1 - Math.pow(e, 2));
		r = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		v = Math.atan2(y, x);
		lon = v + w;
		x1 = r * Math.cos(lon);
		y1 = r * Math.sin(lon);
		z = 0;
		xequat = x1;
		yequat = y1 * Math.cos(oblecl) + z * Math.sin(oblecl);
		zequat = y1 * Math.sin(oblecl) + z * Math.cos(oblecl);
		ra = Math.atan2(yequat, xequat);
		decl = Math.asin(zequat/r);
		rahours = r2d(ra)/15;
		gmst0 = r2d(L + Math.PI)/15;
		sidtime = gmst0 + hour + lng *180d/Math.PI/15;
		ha = (sidtime - rahours)*15 * Math.PI/180d;
		x = Math.cos(ha) * Math.cos(decl);
		y = Math.sin(ha) * Math.cos(decl);
		z = Math.sin(decl);
		xhor = x * Math.cos(Math.PI/2-lat) - z * Math.sin(Math.PI/2-lat);
		yhor = y;
		zhor = x * Math.sin(Math.PI/2-lat) + z * Math.cos(Math.PI/2-lat);
		// atan2 lies in (−π, π], so adding π puts the azimuth in (0, 2π].
		double azimuth = Math.atan2(yhor, xhor) + Math.PI;
		double altitude = Math.asin(zhor);
		double[] solarPosition = {azimuth,altitude};
		return solarPosition;
	}

	/* Converts radians to degrees, normalized to the range 0 to 360. */ 
	private static double r2d(double rad) {
		// Negative inputs wrap, so −π/2 becomes 270.
		double deg = (rad * 180f)/Math.PI;
		while(deg < 0) deg = deg + 360f;
		while(deg > 360) deg = deg - 360f;
		return deg;
	}
}
