package org.welvavio.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.welvavio.offline.OfflineJobsTest.assertLandCover;
import static org.welvavio.offline.OfflineJobsTest.idleUntil;
import static org.welvavio.offline.OfflineJobsTest.pixelCentre;
import static org.welvavio.offline.OfflineJobsTest.png;
import static org.welvavio.offline.OfflineJobsTest.tileX;
import static org.welvavio.offline.OfflineJobsTest.tileY;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;
import stub.upstream.Tiles;

/**
 * Remote {U} layers through the app's local /tile/... routes: signed tile fetches from the stand-in
 * and the udemaws zoom tree that decides where elevation tiles are fetched and where overzoomed.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTileJobsTest {
	private Upstream up;

	@Before
	public void boot() throws Exception {
		up = Upstream.signedIn();
	}

	@After
	public void stop() throws Exception {
		up.stop();
	}

	/** Elevation in metres the app's DEM encoding holds at the pixel: feet in alpha (high) and red (low). */
	static double metres(BufferedImage img, int px, int py) {
		int argb = img.getRGB(px, py);
		return (short) ((argb >>> 24) * 256 + ((argb >> 16) & 0xFF)) / 3.2808399;
	}

	@Test
	public void elevationTilesFollowTheStandInsZoomTree() throws Exception {
		int z = 14, x = tileX(z, -120.0), y = tileY(z, 39.0), outside = tileX(z, -121.5);
		BufferedImage peak = png(up.app.get("/tile/udem/" + z + "/" + x + "/" + y + ".png"));
		for (int p = 8; p < 256; p += 16) {
			double[] ll = pixelCentre(z, x, y, p, 255 - p);
			assertEquals(Tiles.elevation(ll[0], ll[1]), metres(peak, p, 255 - p), 0.2);
		}
		BufferedImage plain = png(up.app.get("/tile/udem/" + z + "/" + outside + "/" + y + ".png"));
		assertEquals(Tiles.BASE_ELEVATION, metres(plain, 128, 128), 0.2);

		MaxZoomTreeProvider trees = up.app.get(MaxZoomTreeProvider.class);
		File tree = new File(trees.getZoomTreePath("udemaws", null, false));
		assertEquals("udemaws_zoom_tree.sqlite", tree.getName());
		assertArrayEquals(up.server.getTiles().zoomTree("udemaws"), Files.readAllBytes(tree.toPath()));
		assertEquals(14, trees.getMaxZoom("udemaws", null, z, x, y));
		assertEquals(10, trees.getMaxZoom("udemaws", null, z, outside, y));
	}

	@Test
	public void rasterTilesAreFetchedSignedAndKeptInTheRollingCache() throws Exception {
		int z = 12, x = tileX(z, -120.0), y = tileY(z, 39.0);
		assertLandCover(png(up.app.get("/tile/nlcd/" + z + "/" + x + "/" + y + ".png")), z, x, y);
		LocalTileProvider store = up.app.get(LocalTileProvider.class);
		String url = "{U}/tile/nlcd/" + z + "/" + x + "/" + y + ".png";
		idleUntil("the tile in the rolling cache", () -> store.getFromCache(url) != null);
		assertNotNull(store.getFromCache(url).get());

		// imagery: the globalimagery tree covers z16 at the peak, so the stand-in's tile is served as it is
		int iz = 16, ix = tileX(iz, -120.0), iy = tileY(iz, 39.0);
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(up.server.getTiles().tile("globalimagery", iz, ix, iy, false)));
		BufferedImage imagery = png(up.app.get("/tile/imagery/" + iz + "/" + ix + "/" + iy + ".png"));
		for (int p = 0; p < 256; p += 15) assertEquals(expected.getRGB(p, 255 - p), imagery.getRGB(p, 255 - p));

		up.store.expireCredentials(Store.TEST_ACCOUNT);
		assertEquals(404, up.app.get("/tile/nlcd/" + z + "/" + (x + 1) + "/" + y + ".png").status);

		// a layer that falls back to lower zooms, its server out of reach: with none of them on the device, the failed fetch is reported
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		MapSource fallsBack = new MapSource();
		fallsBack.setAlias("fallsback");
		fallsBack.setTemplate("http://localhost:" + closed + "/tile/{Z}/{X}/{Y}.png");
		fallsBack.setType(MapSource.Type.TILE);
		fallsBack.setMaxZoom(17);
		fallsBack.setBaseZoom(iz - 2);
		try {
			TileProvider.getInstance().getTile(fallsBack, null, iz, ix + 1, iy, false);
			fail("the failed fetch was reported as no tile");
		} catch (IOException fetchFailed) {
		}
	}
}
