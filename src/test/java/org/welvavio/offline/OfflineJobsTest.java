/*
 * Checks the app's offline tile routes from end to end: each test signs in to an Upstream server,
 * calls the booted app's local HTTP routes and reads back JSON replies, files in the tile store,
 * the queue setting and PNG tiles. boot binds a real AndroidTileDownloadService before any test
 * runs, so downloads the app queues actually run and the service can be seen stopping itself.
 * download queues one file and polls the main looper until the queue is empty and the coverage
 * lists the block. The static tile-coordinate, PNG and reply helpers are also used by
 * RemoteTileJobsTest.
 */
package org.welvavio.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvavio.compatibility.AndroidTileDownloadService;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.testutil.BootedApp;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;
import stub.upstream.Tiles;

/**
 * Offline downloads (/client/tiles, tilequota, download, coverage, downloads-cancel, tile-delete)
 * through the booted app, its AndroidTileDownloader and download service, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
	/** Quarter-degree land-cover block south-east of the stand-in's peak: 38.75..39 N, 120..119.75 W. */
	static final String BLOCK = "nlcd-38-119-33.mbtiles";
	/**
	 * The upstream server and the booted app it holds, rebuilt for each test.
	 */
	private Upstream up;
	private BootedApp app;
	/**
	 * The bound download service, kept so a test can check it stopped itself.
	 */
	private AndroidTileDownloadService service;

	@Before
	public void boot() throws Exception {
		up = new Upstream();
		app = up.app;
		// Must run in boot, before any download is queued, so that the app's bindService finds
		// this service.
		service = bindableDownloadService();
	}

	@After
	public void stop() throws Exception {
		// Stops the upstream server and the app booted with it.
		up.stop();
	}

	/** Lets the app's bindService reach a real AndroidTileDownloadService, the way Robolectric provides. */
	public static AndroidTileDownloadService bindableDownloadService() {
		Application a = RuntimeEnvironment.getApplication();
		// The service is created through Robolectric, and its binder, obtained with the account id
		// as payload, is registered under the service's component name; the app's bindService then
		// receives that binder.
		AndroidTileDownloadService service = Robolectric.buildService(AndroidTileDownloadService.class).create().get();
		Intent bind = new Intent(a, AndroidTileDownloadService.class).putExtra("payload", "{\"id\":\"" + Store.TEST_ACCOUNT + "\"}");
		shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, AndroidTileDownloadService.class), service.onBind(bind));
		return service;
	}

	/** Runs the main looper (service connection, download updates) until done holds. */
	public static void idleUntil(String what, BooleanSupplier done) {
		// The 60 second deadline is on the wall clock; the condition is checked before each idle,
		// so a condition already true returns at once without idling.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			// Pauses between polls so work finishing off the main thread has time to post its
			// results.
			SystemClock.sleep(20);
		}
	}

	public static JsonObject json(BootedApp.Reply reply) {
		// The reply's text is the failure message, so a wrong status shows the server's answer.
		assertEquals(reply.text(), 200, reply.status);
		return reply.json();
	}

	static JsonObject result(BootedApp.Reply reply) {
		JsonObject o = json(reply);
		// Replies in the result envelope must carry status "ok"; only the inner "result" object is
		// returned.
		assertEquals("ok", o.get("status").getAsString());
		return o.getAsJsonObject("result");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	public static int tileX(int z, double lng) {
		// Web Mercator column: at z = 12 and lng = -119.9, (60.1 / 360) * 4096 = 683.8, floored to
		// 683.
		return (int) Math.floor((lng + 180) / 360 * (1 << z));
	}

	public static int tileY(int z, double lat) {
		double r = Math.toRadians(lat);
		// Web Mercator row counted from the top: at z = 12 and lat = 38.9, (1 - 0.738 / pi) / 2 *
		// 4096 = 1566.9, floored to 1566.
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
	}

	/** {lat, lng} of the centre of pixel (px, py) of a 256 px tile, as the stand-in computes it. */
	public static double[] pixelCentre(int z, int x, int y, int px, int py) {
		// Adding 0.5 to the pixel index takes the pixel's centre; n is the inverse Mercator value
		// that gives latitude through atan(sinh(n)).
		double n = Math.PI * (1 - 2 * (y + (py + 0.5) / 256) / (1 << z));
		return new double[] { Math.toDegrees(Math.atan(Math.sinh(n))), (x + (px + 0.5) / 256) / (1 << z) * 360 - 180 };
	}

	public static BufferedImage png(BootedApp.Reply reply) throws Exception {
		assertEquals(200, reply.status);
		// Only the media type before any ";" parameters is compared.
		assertEquals("image/png", reply.type.split(";")[0]);
		return ImageIO.read(new ByteArrayInputStream(reply.body));
	}

	/** Asserts every 32nd pixel of a land-cover tile holds the stand-in's class for the terrain there. */
	static void assertLandCover(BufferedImage img, int z, int x, int y) {
		// Samples an 8 by 8 grid, pixels 16, 48, ... 240 on each axis, and compares each alpha
		// byte with the land-cover class that Tiles derives from the elevation at that pixel's
		// centre.
		for (int py = 16; py < 256; py += 32) for (int px = 16; px < 256; px += 32) {
			double[] ll = pixelCentre(z, x, y, px, py);
			assertEquals(Tiles.landCover(Tiles.elevation(ll[0], ll[1])), img.getRGB(px, py) >>> 24);
		}
	}

	private File stored(String name) {
		// A file name resolved in the tile store's default storage folder.
		return new File(app.get(LocalTileProvider.class).getDefaultStoragePath(), name);
	}

	/** The download queue as the app keeps it in its settings. */
	private String queueSetting() {
		try {
			// Checked exceptions are wrapped in AssertionError so the helper can be used inside an
			// idleUntil condition.
			return up.call(() -> up.dao().getSetting(BaseTileDownloader.DOWNLOADS_KEY, null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private JsonObject progress() throws Exception {
		return json(app.get("/client/download"));
	}

	/** Queues the block as the download page does and waits until it is stored and indexed. */
	private JsonObject download(String name) throws Exception {
		// The id query parameter names the account the download is queued for; size is the value
		// the page sends for the file.
		JsonObject queued = json(app.post("/client/download?id=" + Store.TEST_ACCOUNT, "json", "{\"files\":[{\"id\":\"" + name + "\",\"size\":2}]}"));
		idleUntil(name + " in the tile store", () -> {
			try {
				// Both must hold: an empty queue alone does not mean the file is indexed, so
				// coverage is also checked for its key without ".mbtiles".
				return progress().get("files").getAsInt() == 0 && json(app.get("/client/coverage")).getAsJsonObject("coverage").has(name.replace(".mbtiles", ""));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return queued;
	}

	@Test
	public void tileListIsTheStandInsFilesForTheWholeDegreeBounds() throws Exception {
		up.signIn(Store.TEST_ACCOUNT);
		// The requested bounds are widened to whole degrees: -120.2 and 38.9 go down to -121 and
		// 38, -119.8 and 39.1 go up to -119 and 40.
		String bounds = "/client/tiles?json=" + enc("{\"bounds\":[-120.2,38.9,-119.8,39.1]}");
		JsonObject tiles = result(app.get(bounds));
		assertEquals(up.server.getTiles().boundedTiles(new int[] { -121, 38, -119, 40 }), tiles.get("layers"));
		assertTrue(tiles.getAsJsonObject("layers").getAsJsonObject("nlcd").getAsJsonObject("files").has(BLOCK));
		assertTrue(tiles.getAsJsonObject("storage").get("total").getAsLong() > 0);
		// While the server is reachable, the reply carries no "network" field.
		assertFalse(tiles.has("network"));

		up.server.stop();
		JsonObject offline = result(app.get(bounds));
		// With the server stopped the route still answers, with network 0 and no layers.
		assertEquals(0, offline.get("network").getAsInt());
		assertEquals(0, offline.getAsJsonObject("layers").size());
	}

	@Test
	public void tileQuotaIsTheAccountsQuotaAtTheStandIn() throws Exception {
		up.signIn(Store.TEST_ACCOUNT);
		JsonObject quota = result(app.get("/client/tilequota"));
		assertEquals(10, quota.get("network").getAsInt());
		assertEquals(32212254720L, quota.getAsJsonObject("quota").get("quota").getAsLong());
		assertEquals(0, quota.getAsJsonObject("quota").get("used").getAsLong());
		assertFalse(quota.getAsJsonObject("quota").get("warning").getAsBoolean());
	}

	@Test
	public void downloadedFileLandsInTheTileStoreAndIsServedWithoutTheStandIn() throws Exception {
		up.signIn(Store.TEST_ACCOUNT);
		List<String> updates = Collections.synchronizedList(new ArrayList<>());
		// Each update is recorded as its type and file name; the queue-finished update has no
		// file, so it is recorded with " null".
		app.get(TileDownloader.class).getUpdates().subscribe(u -> updates.add(u.getType() + " " + u.fileName));
		JsonObject queued = download(BLOCK);
		idleUntil("the queue-finished update", () -> updates.contains(DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED + " null"));
		assertTrue(updates.contains(DownloadUpdate.UPDATE_TYPE_FILE_FINISHED + " " + BLOCK));
		// The service stops itself once the queue has finished.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1, queued.get("files").getAsInt());
		// The queued size 2 is reported as 2000000 bytes, as size 3 is reported as 3000000 in the
		// cancel test.
		assertEquals(2000000, queued.get("bytes").getAsLong());
		assertEquals(0, queued.get("failures").getAsInt());

		File file = up.server.getTiles().mbtiles("nlcd/" + BLOCK);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored(BLOCK).toPath()));
		// The quota's used bytes equal the downloaded file's length.
		assertEquals(file.length(), result(app.get("/client/tilequota")).getAsJsonObject("quota").get("used").getAsLong());
		assertEquals("[]", queueSetting());
		assertEquals(0, json(app.get("/client/coverage")).getAsJsonObject("coverage").get(BLOCK.replace(".mbtiles", "")).getAsInt());

		// With the server stopped, a z12 tile inside the block can only come from the downloaded
		// file.
		up.server.stop();
		int z = 12, x = tileX(z, -119.9), y = tileY(z, 38.9);
		assertLandCover(png(app.get("/tile/nlcd/" + z + "/" + x + "/" + y + ".png")), z, x, y);
	}

	@Test
	public void cancelEmptiesTheQueueOfAFileTheStandInCannotSign() throws Exception {
		up.signIn(Store.TEST_ACCOUNT);
		String missing = "topo-38-119-33.mbtiles";
		assertEquals(1, json(app.post("/client/download", "json", "{\"files\":[{\"id\":\"" + missing + "\",\"size\":3}]}")).get("files").getAsInt());
		// Waits until the failed signing attempt is written into the stored queue.
		idleUntil("the signing attempt", () -> queueSetting().contains("\"failures\":1"));
		assertEquals(3000000, progress().get("bytes").getAsLong());

		// Cancel empties the queue, leaves no partial file and no quota use.
		assertTrue(json(app.get("/client/downloads-cancel")).get("success").getAsBoolean());
		assertEquals(0, progress().get("files").getAsInt());
		assertEquals("[]", queueSetting());
		assertFalse(stored(missing).exists());
		assertEquals(0, result(app.get("/client/tilequota")).getAsJsonObject("quota").get("used").getAsLong());
	}

	@Test
	public void tileDeleteRemovesTheFileAndItsCoverage() throws Exception {
		up.signIn(Store.TEST_ACCOUNT);
		download(BLOCK);
		// A successful delete answers with an empty JSON object.
		assertEquals("{}", app.post("/client/tile-delete", "json", "{\"files\":[{\"id\":\"" + BLOCK + "\"}]}").text());
		assertFalse(stored(BLOCK).exists());
		assertFalse(json(app.get("/client/coverage")).getAsJsonObject("coverage").has(BLOCK.replace(".mbtiles", "")));
		int z = 12, x = tileX(z, -119.9), y = tileY(z, 38.9);
		// With the server still up, the tile is fetched remotely and matches the terrain even
		// though the file is gone.
		assertLandCover(png(app.get("/tile/nlcd/" + z + "/" + x + "/" + y + ".png")), z, x, y);
		up.server.stop();
		// A tile not asked for before, with neither the file nor the server available, fails with
		// 500.
		assertEquals(500, app.get("/tile/nlcd/" + z + "/" + x + "/" + (y + 1) + ".png").status);
	}

	@Test
	public void freeAccountIsRefusedOfflineDownloads() throws Exception {
		up.signIn(Store.FREE_ACCOUNT);
		// The refusal comes back as an error field, and nothing is queued.
		assertEquals("Account not authorized to download offline data",
				json(app.post("/client/download", "json", "{\"files\":[{\"id\":\"" + BLOCK + "\",\"size\":2}]}")).get("error").getAsString());
		assertEquals(0, progress().get("files").getAsInt());
		assertEquals(0, result(app.get("/client/tilequota")).getAsJsonObject("quota").get("quota").getAsLong());
	}
}
