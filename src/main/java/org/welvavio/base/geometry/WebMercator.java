package org.welvavio.base.geometry;

/**
 * Spherical Mercator (EPSG:3857) tile math for 256-pixel tiles. Coordinates are lat-first in and
 * out; metres are Mercator metres [x, y]; pixel and tile rows count from the bottom (TMS) unless a
 * method says Google.
 */
public final class WebMercator {

	private static final double RADIUS = 6378137.0;
	private static final double ORIGIN_SHIFT = Math.PI * RADIUS;
	private static final int TILE_SIZE = 256;
	private static final double INITIAL_RESOLUTION = 2 * ORIGIN_SHIFT / TILE_SIZE;
	/** Latitude at which the Mercator square ends. */
	private static final double MAX_LAT = 85.0511287798066;
	private static final int MAX_ZOOM = 30;

	private WebMercator() {}

	/** Returns [x, y] in metres; latitudes beyond the Mercator square are clamped to its edge. */
	public static double[] LatLngToMeters(double lat, double lng) {
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		double mx = lng * ORIGIN_SHIFT / 180.0;
		double my = Math.log(Math.tan((90 + lat) * Math.PI / 360.0)) * RADIUS;
		return new double[] { mx, my };
	}

	/** Returns [lat, lng] in degrees. */
	public static double[] MetersToLatLng(double mx, double my) {
		double lng = mx / ORIGIN_SHIFT * 180.0;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(my / RADIUS)) - Math.PI / 2);
		return new double[] { lat, lng };
	}

	/** Metres per pixel at the equator. */
	public static double Resolution(int zoom) {
		return INITIAL_RESOLUTION / Math.pow(2, zoom);
	}

	/** The finest zoom whose pixels are not smaller than the given metres per pixel. */
	public static int Zoom(double resolution) {
		int zoom = (int) Math.floor(Math.log(INITIAL_RESOLUTION / resolution) / Math.log(2) + 1e-9);
		return Math.max(0, Math.min(MAX_ZOOM, zoom));
	}

	/** Global pixel [x, y] at the zoom, y counted from the bottom. */
	public static double[] MetersToPixels(double mx, double my, int zoom) {
		double res = Resolution(zoom);
		return new double[] { (mx + ORIGIN_SHIFT) / res, (my + ORIGIN_SHIFT) / res };
	}

	public static double[] PixelsToMeters(double px, double py, int zoom) {
		double res = Resolution(zoom);
		return new double[] { px * res - ORIGIN_SHIFT, py * res - ORIGIN_SHIFT };
	}

	/** The tile [x, y] (TMS) holding a global pixel; pixel 256 starts tile 1. */
	public static int[] PixelsToTile(double px, double py) {
		return new int[] { (int) Math.floor(px / TILE_SIZE), (int) Math.floor(py / TILE_SIZE) };
	}

	/** Converts a TMS row to a Google row and back. */
	public static int GoogleY(int y, int zoom) {
		return (1 << zoom) - 1 - y;
	}

	/** [minx, miny, maxx, maxy] in metres of a TMS tile. */
	public static double[] TileBounds(int tx, int ty, int zoom) {
		double[] min = PixelsToMeters(tx * TILE_SIZE, ty * TILE_SIZE, zoom);
		double[] max = PixelsToMeters((tx + 1) * TILE_SIZE, (ty + 1) * TILE_SIZE, zoom);
		return new double[] { min[0], min[1], max[0], max[1] };
	}

	/** [minLat, minLng, maxLat, maxLng] of a TMS tile. */
	public static double[] TileLatLngBounds(int tx, int ty, int zoom) {
		double[] bounds = TileBounds(tx, ty, zoom);
		double[] min = MetersToLatLng(bounds[0], bounds[1]);
		double[] max = MetersToLatLng(bounds[2], bounds[3]);
		return new double[] { min[0], min[1], max[0], max[1] };
	}

	/** Ground metres per Mercator metre at Mercator y: the cosine of its latitude. */
	public static double getScaleFactor(double my) {
		return 1.0 / Math.cosh(my / RADIUS);
	}

	/** Degrees per pixel at the equator, so also degrees of latitude per pixel there. */
	public static double NominalResolutionForZoom(int zoom) {
		return 360.0 / TILE_SIZE / Math.pow(2, zoom);
	}

	/**
	 * The finest zoom whose pixels at this latitude span at least the given degrees of latitude (a
	 * resolution as from NominalResolutionForZoom): higher latitudes need fewer zooms.
	 */
	public static int getZoomForResolutionAndLatitude(float resolution, float lat) {
		double degreesPerPixel = 360.0 * Math.cos(Math.toRadians(lat)) / TILE_SIZE;
		int zoom = (int) Math.floor(Math.log(degreesPerPixel / resolution) / Math.log(2) + 1e-6);
		return Math.max(0, Math.min(MAX_ZOOM, zoom));
	}

	/** Latitude of the centre of a Google tile row. */
	public static float GoogleTileCenterLat(int zoom, int y) {
		double my = ORIGIN_SHIFT - (y + 0.5) * TILE_SIZE * Resolution(zoom);
		return (float) MetersToLatLng(0, my)[0];
	}
}
