package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvavio.miniserver.MapJobsTest.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.testutil.BootedApp;

/**
 * The elevation tools of the booted app over a small DEM around the observer, at every zoom the
 * tools read: flat at 2000 m to the west, then a ramp rising 1 m per zoom 14 pixel eastward (the
 * observer stands on it), ending at a cliff up to a flat 4400 m plateau 200 px (about 1.5 km) east
 * of the observer.
 * The peaks of the app's /spcb list (California) stand on the same flat 2000 m ground.
 */
@RunWith(RobolectricTestRunner.class)
public class DemJobsTest {
	static final double LAT = 39.0, LNG = -105.5;
	/** The observer's global pixel position at zoom 14. */
	static final double PX = pixel(LAT, LNG)[0], PY = pixel(LAT, LNG)[1];
	static final int TX = (int) (PX / 256), TY = (int) (PY / 256);
	/** First zoom 14 pixel column of the cliff. */
	static final int CLIFF = (int) PX + 200;
	static final int WEST = (TX - 1) * 256;

	private BootedApp app;

	/** DEM pixel at a zoom 14 pixel column. */
	static int dem(double gx) {
		if (gx >= CLIFF) return TileJobsTest.dem((int) Math.round(4400 * 3.2808399), gx < CLIFF + 1 ? 80 : 0, 270);
		if (gx < WEST) return TileJobsTest.dem((int) Math.round(2000 * 3.2808399), 0, 0);
		return TileJobsTest.dem((int) Math.round((2000 + gx - WEST) * 3.2808399), 8, 270);
	}

	/** The tiles around a zoom 14 pixel position at every zoom the tools read. */
	static void around(double px, double py, Map<String, byte[]> udem) {
		for (int z = 3; z <= 14; z++) {
			int f = 1 << (14 - z);
			for (int tx = (int) px / 256 / f - 1; tx <= (int) px / 256 / f + 1; tx++) {
				for (int ty = (int) py / 256 / f - 1; ty <= (int) py / 256 / f + 1; ty++) {
					final int x0 = tx * 256;
					udem.computeIfAbsent(z + "/" + tx + "/" + ty, key -> BootedApp.png((x, y) -> dem((x0 + x) * f + (f - 1) / 2.0)));
				}
			}
		}
	}

	@Before
	public void boot() throws Exception {
		Map<String, byte[]> udem = new HashMap<>();
		around(PX, PY, udem);
		double[] sierra = pixel(36.60, -118.25);
		around(sierra[0], sierra[1], udem);
		BootedApp.writeMBTiles("udem", "udem", udem);
		// Canopy (40%) and land cover (class 42) around the observer; data layers keep the alpha byte.
		String z12 = "12/" + (int) (PX / 1024) + "/" + (int) (PY / 1024);
		BootedApp.writeMBTiles("canopy", "canopy", Map.of(z12, BootedApp.png((x, y) -> 40 << 24)));
		BootedApp.writeMBTiles("nlcd", "nlcd", Map.of(z12, BootedApp.png((x, y) -> 42 << 24)));
		app = new BootedApp();
	}

	/** Global pixel position at zoom 14. */
	static double[] pixel(double lat, double lng) {
		return new double[] {(lng + 180) / 360 * 256 * (1 << 14),
				(1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * 256 * (1 << 14)};
	}

	@After
	public void stop() {
		app.stop();
	}

	/** lng,lat of a global pixel position at zoom 14. */
	static double[] lngLat(double px, double py) {
		double n = Math.PI - 2 * Math.PI * py / 256 / (1 << 14);
		return new double[] {px / 256 / (1 << 14) * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(n)))};
	}

	private static String geometry(double[]... lngLats) {
		StringBuilder line = new StringBuilder("{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
		for (double[] lngLat : lngLats) line.append(line.charAt(line.length() - 1) == '[' ? "" : ",").append("[" + lngLat[0] + "," + lngLat[1] + "]");
		return line + "]}}";
	}

	@Test
	public void pointStatsReadElevationSlopeAspectCanopyAndLandCover() throws Exception {
		double[] a = lngLat(PX - 100, PY), b = lngLat(PX - 50.25, PY + 10);
		IJSONArray rows = json(app.post("/dem/pointstats", "json", geometry(a, b)).text()).getJSONArray("result");
		// Interpolated between pixel centres: 1 m per pixel from 2000 m at WEST.
		double[][] expected = {{a[0], a[1], 2000 + PX - 100 - 0.5 - WEST}, {b[0], b[1], 2000 + PX - 50.25 - 0.5 - WEST}};
		for (int i = 0; i < 2; i++) {
			IJSONArray row = rows.getJSONArray(i);
			assertEquals(expected[i][0], row.getDouble(0), 1e-9);
			assertEquals(expected[i][1], row.getDouble(1), 1e-9);
			assertEquals(expected[i][2], row.getDouble(2), 0.01);
			assertEquals(8, row.getDouble(3), 0);
			assertEquals(270, row.getDouble(4), 0);
			assertEquals(40, row.getDouble(5), 0);
			assertEquals(42, row.getDouble(6), 0);
		}
	}

	@Test
	public void sunIsBlockedByTheCliffInTheMorningOnly() throws Exception {
		IJSONObject sun = json(app.get("/dem/sunpoint?ll=" + LAT + "," + LNG).text());
		IJSONArray dates = sun.getJSONArray("dates");
		assertEquals(120, dates.size());
		assertEquals(144, sun.getJSONArray("times").size());
		int june16 = 55;
		assertEquals("6/16", dates.getString(june16));
		IJSONArray exposure = sun.getJSONArray("exposure").getJSONArray(june16);
		IJSONArray azimuth = sun.getJSONArray("azimuth").getJSONArray(june16);
		IJSONArray altitude = sun.getJSONArray("altitude").getJSONArray(june16);
		int morning = 0, afternoon = 0, night = 0;
		for (int t = 0; t < 144; t++) {
			long alt = altitude.getLong(t), az = azimuth.getLong(t);
			int seen = exposure.getInteger(t);
			if (alt < 0) {
				assertEquals(-1, seen);
				night++;
			} else if (alt > 5 && alt < 35 && az > 45 && az < 135) {
				assertEquals("behind the cliff at azimuth " + az, 0, seen);
				morning++;
			} else if (alt > 5 && az > 225 && az < 315) {
				assertEquals("over the plain at azimuth " + az, 1, seen);
				afternoon++;
			}
		}
		assertTrue(morning > 5 && afternoon > 5 && night > 5);
	}

	@Test
	public void identifyFindsWhereTheLineOfSightMeetsTheGround() throws Exception {
		// 15 degrees up clears the 8 degree ramp and meets the cliff (whose top is 53 degrees up).
		IJSONArray hit = json(app.get("/dem/viewid?ll=" + LAT + "," + LNG + "&e=2&lookat=15,90").text()).getJSONArray("coordinates");
		assertEquals(lngLat(CLIFF, PY)[0], hit.getDouble(0), 0.002);
		assertEquals(LAT, hit.getDouble(1), 0.0005);
		// Looking up over the plain in the west, nothing is hit.
		assertEquals("{}", app.get("/dem/viewid?ll=" + LAT + "," + LNG + "&e=2&lookat=10,270").text());
	}

	/** A sightline tile, textured or (texture empty) the outline. */
	private Bitmap view(int x, int y, String texture) throws Exception {
		BootedApp.Reply reply = app.get("/dem/viewtile/4/" + x + "/" + y + ".png?location=" + LAT + "," + LNG + "&alt=2" + texture + "&q=1");
		assertEquals(200, reply.status);
		return BitmapFactory.decodeByteArray(reply.body, 0, reply.body.length);
	}

	/** The first row of a column from the top that is not white sky. */
	private static int skyline(Bitmap view, int px) {
		int py = 0;
		while (py < 256 && view.getPixel(px, py) == Color.WHITE) py++;
		return py;
	}

	/** Pixels of a sightline tile that are not white sky. */
	private int terrainPixels(int x, int y) throws Exception {
		Bitmap view = view(x, y, "&texture=aspect");
		int terrain = 0;
		for (int px = 0; px < 256; px++) {
			for (int py = 0; py < 256; py++) {
				if (view.getPixel(px, py) != Color.WHITE) terrain++;
			}
		}
		return terrain;
	}

	@Test
	public void sightlineViewShowsTheCliffAndOpenSky() throws Exception {
		// Tile x = bearing (12: 90 to 112.5 degrees, 4: 270 to 292.5), y 7 = 0 to 22 degrees up.
		assertEquals("the cliff fills the view east", 256 * 256, terrainPixels(12, 7));
		assertEquals("sky above the plain to the west", 0, terrainPixels(4, 7));
		assertEquals(404, app.get("/dem/viewtile/10/0/0.png?location=" + LAT + "," + LNG + "&alt=2&texture=&q=1").status);
		// 45 to 67.5 degrees up in the east: the outline inks the cliff's top where the textured view ends.
		Bitmap textured = view(12, 5, "&texture=aspect"), outline = view(12, 5, "");
		for (int px = 0; px < 256; px += 64) assertEquals(skyline(textured, px), skyline(outline, px), 2);
	}

	@Test
	public void visiblePeaksAreListedFromTheAppsPointList() throws Exception {
		IJSONObject visible = json(app.get("/dem/visible?ll=36.60,-118.25&e=2").text());
		assertEquals(5, (int) visible.getInteger("index"));
		IJSONArray points = visible.getJSONArray("points");
		assertEquals(5, points.size());
		IJSONObject whitney = points.getJSONObject(0).getJSONObject("properties");
		assertEquals("Mount Whitney", whitney.getString("name"));
		assertEquals(4421, (int) whitney.getInteger("elevation"));
		// 2.39 km south and 3.78 km west of the observer.
		assertEquals(237.7 - 360, whitney.getDouble("bearing"), 0.3);
		assertEquals(4473, whitney.getInteger("range"), 10);
		assertEquals("resumes after the given index", 3, json(app.get("/dem/visible?ll=36.60,-118.25&e=2&start=3").text()).getJSONArray("points").size());
		assertEquals("beyond the horizon", 0, json(app.get("/dem/visible?ll=" + LAT + "," + LNG + "&e=2").text()).getJSONArray("points").size());
	}

	@Test
	public void viewshedAndSunlightLayersFollowTheCliff() throws Exception {
		// Seen from the observer (2 m up): the ramp and the cliff face, not the plateau on top.
		BootedApp.Reply reply = app.get("/tile/vs_" + LAT + "b" + LNG + "e2/14/" + (TX + 1) + "/" + TY + ".png");
		Bitmap seen = BitmapFactory.decodeByteArray(reply.body, 0, reply.body.length);
		assertEquals(0xFFFF0000, seen.getPixel(50, 128));
		assertEquals(0, Color.alpha(seen.getPixel(200, 128)));
		// June 15, 15:00 UT (sun 43 degrees up in the east): lit far from the cliff, blue in its shadow.
		reply = app.get("/tile/sl_6-15-1500/14/" + TX + "/" + TY + ".png");
		Bitmap sun = BitmapFactory.decodeByteArray(reply.body, 0, reply.body.length);
		assertEquals(0xFFFFFF00, sun.getPixel(10, 128));
		assertEquals(0xFF0000FF, sun.getPixel(250, 128));
	}

	@Test
	public void sightlinePageOffersTheViewLayers() throws Exception {
		BootedApp.Reply page = app.get("/view");
		assertTrue(page.type.startsWith("text/html"));
		assertTrue(page.text(), page.text().contains("\"view_layers\":\"mb,imagery,hs,aspect\""));
		assertTrue(page.text().contains("<h1>Sightline</h1>"));
	}
}
