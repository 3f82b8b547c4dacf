/*
 * Calls the booted app's local server for its timestamp, user-data and geometry-buffer endpoints,
 * and for a static asset, reading results through MapJobsTest's result helper. Calls carry the
 * app's secret key. A timestamp call without the key still gets a 200, but with an empty body. A
 * fresh BootedApp is built before each test and stopped after it.
 */
package org.welvavio.miniserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvavio.miniserver.MapJobsTest.json;
import static org.welvavio.miniserver.MapJobsTest.result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.geometry.Geometry;
import org.welvavio.common.model.UserData;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.testutil.BootedApp;

/** The small API calls and static files of the booted app's server. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
	private BootedApp app;

	@Before
	public void boot() throws Exception {
		app = new BootedApp();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void timestampAnswersOnlyWithTheKey() throws Exception {
		long before = System.currentTimeMillis();
		// Only a lower bound can be checked, since the server reads its clock after before is
		// taken.
		assertTrue(result(app.get("/api/v0/timestamp?secretKey=" + app.key())).getLong("timestamp") >= before);
		BootedApp.Reply noKey = app.get("/api/v0/timestamp");
		assertEquals(200, noKey.status);
		assertEquals("", noKey.text());
	}

	@Test
	public void userDataIsCreatedThenKept() throws Exception {
		String path = "/api/v0/userdata?secretKey=" + app.key();
		// Before anything is posted, the first read of user data reports firstVisit.
		assertTrue(result(app.get(path)).getBoolean("firstVisit"));
		IJSONObject posted = result(app.post(path, "json", "{\"browser\":{\"theme\":\"dark\"},\"cookiesAllowed\":true}"));
		assertEquals("dark", posted.getJSONObject("browser").getString("theme"));
		// The browser object is stored as JSON text on the "app" UserData row, and the later GET
		// reads it back from there.
		assertEquals("{\"theme\":\"dark\"}", app.dao().getGenericObject(UserData.class, "app").getBrowser());
		IJSONObject again = result(app.get(path));
		assertEquals("dark", again.getJSONObject("browser").getString("theme"));
		assertTrue(again.getBoolean("cookiesAllowed"));
	}

	@Test
	public void bufferDrawsAPolygonAtTheGivenDistance() throws Exception {
		IJSONObject polygon = result(app.post("/api/v0/geodata/buffer?secretKey=" + app.key(), "json",
				"{\"size\":100,\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-105,39],[-105.01,39]]}}"));
		assertEquals("Polygon", polygon.getString("type"));
		IJSONArray ring = polygon.getJSONArray("coordinates").getJSONArray(0);
		assertTrue(ring.size() > 8);
		// The start values lie outside the ring's range: west begins at 0, above any longitude
		// here, and east at -180, below all of them.
		double west = 0, east = -180;
		for (int i = 0; i < ring.size(); i++) {
			double lng = ring.getJSONArray(i).getDouble(0), lat = ring.getJSONArray(i).getDouble(1);
			west = Math.min(west, lng);
			east = Math.max(east, lng);
			// Points east or west of the segment are measured to the nearer endpoint. Points
			// alongside it are measured to the line at their own longitude, which works because
			// the line runs along 39 N.
			double toLine = lng > -105 || lng < -105.01 ? Math.min(Geometry.distance(new double[] {lat, lng}, new double[] {39, -105}),
					Geometry.distance(new double[] {lat, lng}, new double[] {39, -105.01})) : Geometry.distance(new double[] {lat, lng}, new double[] {39, lng});
			assertEquals(100, toLine, 1);
		}
		// The westmost point lies 100 m west of -105.01. At 39 N a degree of longitude is 111195 ×
		// cos 39 ≈ 86415 m, so the offset is about 0.001157 degrees.
		assertEquals(-105.01 - 100 / (111195 * Math.cos(Math.toRadians(39))), west, 1e-5);

		// A polygon grows round its closed ring: 800 m x 600 m by 100 m on every side.
		double east800 = -105 + 800 / (111195 * Math.cos(Math.toRadians(39))), north600 = 39 + 600 / 111195.0;
		IJSONArray grown = result(app.post("/api/v0/geodata/buffer?secretKey=" + app.key(), "json", "{\"size\":100,\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-105,39],["
				+ east800 + ",39],[" + east800 + "," + north600 + "],[-105," + north600 + "],[-105,39]]]}}")).getJSONArray("coordinates").getJSONArray(0);
		double[][] latLng = new double[grown.size()][];
		for (int i = 0; i < latLng.length; i++) latLng[i] = new double[] { grown.getJSONArray(i).getDouble(1), grown.getJSONArray(i).getDouble(0) };
		// The rectangle, four 100 m edge strips and four quarter circles add up to 480000 + 280000
		// + 31416 ≈ 791416 m², checked within 5000 m².
		assertEquals(800 * 600 + 2 * 100 * (800 + 600) + Math.PI * 100 * 100, Geometry.area(latLng), 5000);
	}

	@Test
	public void staticFilesComeFromTheAssets() throws Exception {
		BootedApp.Reply png = app.get("/static/images/icons/point.png");
		assertTrue(png.type.startsWith("image/png"));
		assertArrayEquals(app.get(ResourceProvider.class).getBytes("/images/icons/point.png"), png.body);
		BootedApp.Reply unknown = app.get("/static/icons.json");
		assertEquals(200, unknown.status);
		// An asset name with no file behind it answers 200 with an empty body rather than 404.
		assertEquals(0, unknown.body.length);
	}
}
