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
		BootedApp.writeMBTiles("trails", trails);
		Map<String, byte[]> udem = new HashMap<>();
		udem.put("11/" + X / 2 + "/" + Y / 2, BootedApp.png((x, y) -> WEST));
		udem.put("12/" + X + "/" + Y, BootedApp.png((x, y) -> x < 128 ? WEST : EAST));
		BootedApp.writeMBTiles("udem", udem);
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

	@Test
	public void probe() throws Exception {
		for (String p : new String[] {"/tile/trails/12/" + X + "/" + Y + ".png", "/tile/trails/13/" + (2 * X + 1) + "/" + (2 * Y) + ".png", "/tile/trails/12/" + (X + 1) + "/" + Y + ".png",
				"/tile/hs_m315/12/" + X + "/" + Y + ".png", "/tile/sc_fixed/12/" + X + "/" + Y + ".png", "/tile/aspect/12/" + X + "/" + Y + ".png",
				"/tile/composite/12/" + X + "/" + Y + ".png?layers=trails,r2@60", "/tile/mb_w-100-30/12/" + X + "/" + Y + ".png", "/tile/mb_w-100-30/12/" + X + "/" + Y + ".png?ctdarkmode=true",
				"/icon.png?cfg=point,00FF00", "/icon@2x.png?cfg=point,00FF00", "/resource/imagery/svgpath.png?pattern=M0%200L10%2010", "/resource/imagery/svg.png?path=M0%200L10%2010&color=FF0000&weight=3"}) {
			BootedApp.Reply r = app.get(p);
			String px = "";
			if (r.status == 200 && r.type != null && r.type.startsWith("image")) {
				Bitmap b = BitmapFactory.decodeByteArray(r.body, 0, r.body.length);
				px = b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(10, 10)) + " " + Integer.toHexString(b.getPixel(200 % b.getWidth(), 10)) + " c " + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
			} else px = r.text();
			System.out.println("PROBE " + p + " " + r.status + " " + r.type + " " + px);
		}
	}
}
