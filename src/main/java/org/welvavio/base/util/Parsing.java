package org.welvavio.base.util;

import org.welvavio.base.geometry.WebMercator;

/** Provides static utility methods to parse elements of data exchange formats. */
public class Parsing {
	/** Scaling factor applied to the `u` (uncertainty) parameter of a geo URI
	 *  when deriving a zoom level from it. */
	public static final int UNCERTAINTY_FACTOR = 10;

	/** A parsed geo URI. */
	public static class Geo {
		public final float lon;
		public final float lat;
		public final int zoom;
		public final String query;
		public final boolean parseError;
		public Geo(float lon, float lat, int zoom, String query, boolean parseError) {
			this.lon = lon; this.lat = lat; this.zoom = zoom; this.query = query;
			this.parseError = parseError;
		}
	}

	/** Parse a geo URI.
	 *  Note that device-specific resolution values must be passed as
	 *  `pixelsPerDegreeOfLatitude`.
	 *
	 *  A `u` parameter is ignored if a `z` parameter precedes it, and
	 *  a later `z` parameter overrides it.
	 *
	 *  Returns null if the input is not a parsable geo URI.
	 *
	 *  Example: `Parsing.parseGeo("geo:48.812,9.3,65043?z=18", 2780000)` */
	public static Geo parseGeo(String uri, int pixelsPerDegreeOfLatitude) {
		try {
			// Latitude comes first in the URI. Anything after the longitude, such as altitude, is
			// ignored.
			String ss[] = uri.split(":");
			String sss[] = ss[1].split("[?&]");
			// Without '?', parameters are read from ';'-separated segments instead.
			if (sss.length == 1) {
				sss = sss[0].split(";");
			}
			String ll[] = sss[0].split(",");
			float lat = Float.parseFloat(ll[0]);
			float lon = Float.parseFloat(ll[1]);

			boolean error = false;
			// -1 means no zoom was given, and also marks that no 'z' has been seen yet for the 'u'
			// rule.
			int zoom = -1, u;
			String query = null;
			for (int i = 1; i < sss.length; i++) {
				try {
					String tt[] = sss[i].split("=");
					switch (tt[0]) {
						case "z": zoom = Integer.parseInt(tt[1]); break;
						case "q": query = tt[1]; break;
						case "u":
							// Only try to parse 'u' if 'z' parameter not encountered yet
							if (zoom < 0) {
								// u = measure of uncertainty in meters. Here we use it as an
								// estimation of the geo's size, which is not really what
								// it means.
								u = Integer.parseInt(tt[1]);
								// Example: u=100 with 2780000 gives 100*20/2780000 ≈ 0.00072.
								float uncertaintyPixelResolution =
										(float) (u * (UNCERTAINTY_FACTOR * 2.0) / pixelsPerDegreeOfLatitude);
								zoom = WebMercator.getZoomForResolutionAndLatitude(
										uncertaintyPixelResolution, lat);
							}
							break;
						default:
							// An unknown parameter still yields a result, only flagged.
							error = true;
							break;
					}
				} catch (Exception e) {
					// A malformed parameter value makes the whole URI unparsable.
					return null;
				}
			}
			return new Geo(lon, lat, zoom, query, error);
		} catch (Exception e) {
			return null;
		}
	}
}
