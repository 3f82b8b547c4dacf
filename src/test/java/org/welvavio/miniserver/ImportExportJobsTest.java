/*
 * Exercises map export and file import through the booted app's server. boot creates a URL-shared
 * map holding one marker, Camp, and one line, Trail. Exports therefore carry both, and imports
 * into that map drop features that duplicate them. Uploads are hand-built multipart posts. Import
 * replies are HTML pages, and framed pulls out the jsonFrameCallback argument; titles flattens a
 * collection to "class:title" pairs for short assertions.
 */
package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvavio.miniserver.MapJobsTest.json;
import static org.welvavio.miniserver.MapJobsTest.marker;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Marker;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.testutil.BootedApp;

/** Export of the open map and import of files into the page, through the booted app's server. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportJobsTest {
	/**
	 * The line shape saved into the map; the GeoJSON import reuses it, where it counts as a
	 * duplicate.
	 */
	private static final String LINE = "{\"type\":\"Feature\",\"id\":\"s1\",\"properties\":{\"class\":\"Shape\",\"title\":\"Trail\",\"stroke\":\"#FF0000\"},"
			+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-105.5,39.0],[-105.4,39.1]]}}";
	/**
	 * This Camp sits 0.00001 degrees north of the saved Camp, about 1 m, so it is dropped as a
	 * duplicate; Summit and the Hike track are new.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<wpt lat=\"39.00001\" lon=\"-105.5\"><name>Camp</name></wpt><wpt lat=\"40\" lon=\"-106\"><name>Summit</name></wpt>"
			+ "<trk><name>Hike</name><trkseg><trkpt lat=\"39\" lon=\"-105\"/><trkpt lat=\"39.01\" lon=\"-105.01\"/></trkseg></trk></gpx>";
	private static final String KML = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Spring</name>"
			+ "<Point><coordinates>-105.3,39.3,0</coordinates></Point></Placemark></Document></kml>";

	private BootedApp app;
	private String code;

	@Before
	public void boot() throws Exception {
		app = new BootedApp();
		code = app.newMap(null, CollaborativeMap.Sharing.URL);
		String key = "?secretKey=" + app.key();
		app.post("/api/v0/map/" + code + "/save" + key, "json", "{\"Marker\":[" + marker("m1", "Camp", -105.5, 39) + "],\"Shape\":[" + LINE + "]}");
		// Only markers are counted here; this confirms the save stored Camp before any test runs.
		assertEquals(1, app.dao().getMapObjects(Marker.class, code).size());
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void exportsTheMapAsGpxKmlAndJson() throws Exception {
		BootedApp.Reply gpx = app.get("/m/" + code + "?format=gpx");
		assertEquals("attachment; filename=Test_map.gpx", gpx.header("Content-Disposition"));
		// Markers become waypoints and lines become tracks; coordinates print as doubles, so 39
		// appears as 39.0.
		assertTrue(gpx.text(), gpx.text().contains("<wpt lat=\"39.0\" lon=\"-105.5\"><name>Camp</name></wpt>"));
		assertTrue(gpx.text(), gpx.text().contains("<trk><name>Trail</name>"));
		assertTrue(gpx.text(), gpx.text().contains("<trkpt lat=\"39.1\" lon=\"-105.4\"/>"));

		BootedApp.Reply kml = app.get("/m/" + code + "?format=kml");
		assertTrue(kml.type.startsWith("application/vnd.google-earth.kml+xml"));
		assertTrue(kml.text(), kml.text().contains("<name>Camp</name><Point><coordinates>-105.5,39.0,0</coordinates></Point>"));
		assertTrue(kml.text(), kml.text().contains("<name>Trail</name><LineString>"));

		IJSONArray features = json(app.get("/m/" + code + "?format=json").text()).getJSONArray("features");
		assertEquals(2, features.size());
		// Features come out markers first, then shapes, matching the order they were saved in.
		assertEquals("m1", features.getJSONObject(0).getString("id"));
		assertEquals("s1", features.getJSONObject(1).getString("id"));
	}

	/** A multipart form as the page's file picker posts it. */
	private BootedApp.Reply upload(String path, String name, byte[] file) throws Exception {
		String boundary = "----b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single part named "files" carrying the file name, with the CRLF line ends that
		// multipart bodies use.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The closing delimiter ends with "--", which terminates the form.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return app.send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/** The JSON the import frame hands to the page. */
	private static IJSONObject framed(BootedApp.Reply reply) {
		String page = reply.text();
		// The JSON sits between "jsonFrameCallback(" and the following "); window.parent", which
		// is searched for from the start of the JSON.
		int start = page.indexOf("jsonFrameCallback(") + "jsonFrameCallback(".length();
		return json(page.substring(start, page.indexOf("); window.parent", start)));
	}

	private static String titles(IJSONObject collection) {
		StringBuilder titles = new StringBuilder();
		IJSONArray features = collection.getJSONArray("features");
		for (int i = 0; i < features.size(); i++) {
			IJSONObject properties = features.getJSONObject(i).getJSONObject("properties");
			titles.append(properties.getString("class")).append(':').append(properties.getString("title")).append(' ');
		}
		// trim drops the trailing space; an empty collection gives an empty string.
		return titles.toString().trim();
	}

	@Test
	public void importsGpxWithoutWhatTheOpenMapAlreadyHas() throws Exception {
		IJSONObject imported = framed(upload("/rest/in/" + code, "track.gpx", GPX.getBytes(StandardCharsets.UTF_8)));
		assertEquals("the waypoint 1 m from Camp is a duplicate", "Marker:Summit Shape:Hike", titles(imported));
		assertEquals(1, (int) imported.getInteger("dupes"));
		// After the duplicate is dropped, Summit is the first feature, so its longitude is -106.
		assertEquals(-106, imported.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9);
		assertEquals("nothing is stored by an import", 1, app.dao().getMapObjects(Marker.class, code).size());

		// The raw GPX is posted Base64-encoded to /rest/in with no map code, and the reply is
		// plain-text JSON instead of a framed page.
		BootedApp.Reply raw = app.send("POST", "/rest/in", "application/octet-stream", Base64.getEncoder().encode(GPX.getBytes(StandardCharsets.UTF_8)));
		assertTrue(raw.type.startsWith("text/plain"));
		assertEquals("without a map nothing is a duplicate", "Marker:Camp Marker:Summit Shape:Hike", titles(json(raw.text())));

		String timed = GPX.replace("<trkpt lat=\"39\" lon=\"-105\"/>", "<trkpt lat=\"39\" lon=\"-105\"><ele>2000</ele><time>2020-05-01T10:20:30.500Z</time></trkpt>");
		IJSONArray features = framed(upload("/rest/in", "timed.gpx", timed.getBytes(StandardCharsets.UTF_8))).getJSONArray("features");
		// The track is the last feature, and its first point is the one that got a time.
		IJSONArray first = features.getJSONObject(features.size() - 1).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
		// The time 2020-05-01T10:20:30.500Z is 1588328430500 ms since the epoch, read from the
		// fourth entry of the first coordinate.
		assertEquals("milliseconds keep the seconds", 1588328430500L, (long) first.getLong(3));
	}

	@Test
	public void importsKmlKmzAndGeoJson() throws Exception {
		IJSONObject kml = framed(upload("/rest/in/" + code, "doc.kml", KML.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Marker:Spring", titles(kml));
		assertEquals(39.3, kml.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-9);

		ByteArrayOutputStream kmz = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
			// A KMZ is a zip holding a KML document, so the same KML imported as .kmz yields the
			// same marker.
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(KML.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("Marker:Spring", titles(framed(upload("/rest/in/" + code, "spring.kmz", kmz.toByteArray()))));

		// x1 repeats Camp's title and position and LINE repeats the saved shape, so only Lake is
		// left and dupes is 2.
		String geojson = "{\"type\":\"FeatureCollection\",\"features\":[" + marker("x1", "Camp", -105.5, 39) + "," + marker("x2", "Lake", -105, 38) + "," + LINE + "]}";
		IJSONObject fromJson = framed(upload("/rest/in/" + code, "a.json", geojson.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Marker:Lake", titles(fromJson));
		assertEquals(2, (int) fromJson.getInteger("dupes"));
		// Unparseable JSON is still answered in the frame, with an error naming the file.
		assertEquals("Unable to parse broken.json", framed(upload("/rest/in/" + code, "broken.json", "{\"type\":".getBytes(StandardCharsets.UTF_8))).getString("error"));
	}
}
