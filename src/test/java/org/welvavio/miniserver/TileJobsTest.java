package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.welvavio.testutil.BootedApp;

/**
 * Map tiles, icons and previews drawn by the booted app: a layer downloaded as an .mbtiles file,
 * composites, and the layers the app computes from DEM tiles (hillshade, slope, aspect, relief).
 */
@RunWith(RobolectricTestRunner.class)
public class TileJobsTest {
	// The zoom 12 tile around 39 N, 105.5 W, and its parent at zoom 11.
	static final int X = 847, Y = 1565;
	/** DEM pixel: elevation 8000 ft (high byte in alpha, low byte in red), slope 30, aspect / 1.5. */
	static final int WEST = dem(8000, 30, 270), EAST = dem(8000, 30, 90);

	private BootedApp app;

	static int dem(int feet, int slope, int aspect) {
		return (feet >> 8) << 24 | (feet & 0xFF) << 16 | slope << 8 | aspect * 2 / 3;
	}

	@Before
	public void boot() throws Exception {
		Map<String, byte[]> trails = new HashMap<>();
		trails.put("12/" + X + "/" + Y, BootedApp.png((x, y) -> x < 128 ? 0xFFFF0000 : 0xFFFFFFFF));
		BootedApp.writeMBTiles("trails", "trails", trails);
		// Map labels of the topo base map (upstream layer "mapnik", configuration "topo/topo")
		// downloaded for offline use: black in the left quarter, clear elsewhere.
		BootedApp.writeMBTiles("markup", "mapnik_topo/topo", Map.of("12/" + X + "/" + Y, BootedApp.png((x, y) -> x < 64 ? 0xFF000000 : 0)));
		Map<String, byte[]> udem = new HashMap<>();
		udem.put("11/" + X / 2 + "/" + Y / 2, BootedApp.png((x, y) -> WEST));
		udem.put("12/" + X + "/" + Y, BootedApp.png((x, y) -> x < 128 ? WEST : EAST));
		BootedApp.writeMBTiles("udem", "udem", udem);
		app = new BootedApp();
	}

	@After
	public void stop() {
		app.stop();
	}

	private Bitmap tile(String path) throws Exception {
		BootedApp.Reply reply = app.get(path);
		assertEquals(reply.text(), 200, reply.status);
		assertTrue(reply.type.startsWith("image/png"));
		return BitmapFactory.decodeByteArray(reply.body, 0, reply.body.length);
	}

	private static void assertRGB(int r, int g, int b, int pixel) {
		String message = "pixel " + Integer.toHexString(pixel);
		assertEquals(message, r, Color.red(pixel), 1);
		assertEquals(message, g, Color.green(pixel), 1);
		assertEquals(message, b, Color.blue(pixel), 1);
	}

	private String at(String layer, int z, int x, int y) {
		return "/tile/" + layer + "/" + z + "/" + x + "/" + y + ".png";
	}

	@Test
	public void downloadedLayerIsServedFromItsFile() throws Exception {
		Bitmap tile = tile(at("trails", 12, X, Y));
		assertRGB(255, 0, 0, tile.getPixel(10, 10));
		assertRGB(255, 255, 255, tile.getPixel(200, 10));
		// Beyond the file's deepest zoom the parent's quarter is enlarged.
		Bitmap child = tile(at("trails", 13, 2 * X + 1, 2 * Y));
		assertRGB(255, 255, 255, child.getPixel(10, 10));
		assertRGB(255, 0, 0, tile(at("trails", 13, 2 * X, 2 * Y + 1)).getPixel(250, 250));
		assertEquals(404, app.get(at("trails", 12, X + 1, Y)).status);
	}

	@Test
	public void hillshadeSlopeAndAspectAreComputedFromTheDem() throws Exception {
		// Light from 315 degrees, 45 above the horizon, on 30 degree slopes:
		// cos45 cos30 + sin45 sin30 cos(315 - aspect) = 0.862 (west facing), 0.362 (east facing).
		Bitmap relief = tile(at("hs_m315", 12, X, Y));
		assertRGB(220, 220, 220, relief.getPixel(10, 10));
		assertRGB(92, 92, 92, relief.getPixel(200, 10));
		// The "fixed" slope classes colour 30-31 degrees FAB700.
		assertRGB(0xFA, 0xB7, 0x00, tile(at("sc_fixed", 12, X, Y)).getPixel(100, 100));
		// A rule with one slope value and no upper bound.
		assertRGB(0xFA, 0xB7, 0x00, tile(at("sc_s30cFAB700", 12, X, Y)).getPixel(100, 100));
		// Aspect layer: 180-270 blue, 0-90 red.
		Bitmap aspect = tile(at("aspect", 12, X, Y));
		assertRGB(0, 0, 255, aspect.getPixel(10, 10));
		assertRGB(255, 0, 0, aspect.getPixel(200, 10));
	}

	@Test
	public void compositeShadesItsLayersWithRelief() throws Exception {
		// Relief at 60% uses the zoom 11 DEM (all west facing): 220 / 256 * 0.6 + 0.4 = 0.916.
		Bitmap tile = tile(at("composite", 12, X, Y) + "?layers=trails,r2@60");
		assertRGB(233, 0, 0, tile.getPixel(10, 10));
		assertRGB(233, 233, 233, tile.getPixel(200, 10));
	}

	@Test
	public void topoMapInDarkMode() throws Exception {
		// MapBuilder topo: plain background (white, or grey 90 when dark), the downloaded labels
		// (night-adjusted when dark) and relief lit from 35 degrees up (200 on west slopes) at 40%:
		// light 255 * (200 / 256 * 0.4 + 0.6), dark 255 - 165 * ((1 - 200 / 256) * 0.4 + 0.6).
		Bitmap light = tile(at("mb_w-100-40-topo", 12, X, Y));
		assertRGB(232, 232, 232, light.getPixel(200, 10));
		assertRGB(0, 0, 0, light.getPixel(10, 10));
		Bitmap dark = tile(at("mb_w-100-40-topo", 12, X, Y) + "?ctdarkmode=true");
		assertRGB(141, 141, 141, dark.getPixel(200, 10));
		assertRGB(255, 255, 255, dark.getPixel(10, 10));
		// Without labels.
		assertRGB(232, 232, 232, tile(at("mb_w-100-40", 12, X, Y)).getPixel(10, 10));
		assertRGB(141, 141, 141, tile(at("mb_w-100-40", 12, X, Y) + "?ctdarkmode=true").getPixel(10, 10));
	}

	@Test
	public void markerIconsAreColouredAndScaled() throws Exception {
		Bitmap icon = tile("/icon.png?cfg=point,00FF00");
		assertEquals(20, icon.getWidth());
		assertRGB(0, 255, 0, icon.getPixel(10, 10));
		Bitmap big = tile("/icon@2x.png?cfg=%230000FF");
		assertEquals(40, big.getWidth());
		assertRGB(0, 0, 255, big.getPixel(20, 20));
		// A configured icon the set lacks falls back to the circle.
		assertRGB(0, 255, 0, tile("/icon.png?cfg=c:nosuchicon,00FF00").getPixel(10, 10));
	}

	@Test
	public void linePreviewsAreDrawn() throws Exception {
		Bitmap solid = tile("/resource/imagery/svgpath.png?pattern=solid");
		assertEquals(160, solid.getWidth());
		assertEquals(60, solid.getHeight());
		assertEquals(Color.BLACK, solid.getPixel(80, 30));
		assertEquals(0, Color.alpha(solid.getPixel(80, 10)));
		// A blank repeat places the sprite once.
		assertEquals(160, tile("/resource/imagery/svgpath.png?pattern=M0%200L4%200,5,").getWidth());
		Bitmap path = tile("/resource/imagery/svg.png?path=M0%200L20%200L20%2020L0%2020Z&color=FF0000&weight=2");
		assertEquals(20, path.getWidth());
		assertRGB(255, 0, 0, path.getPixel(10, 10));
	}
}
