/*
 * Drives one map sheet through the picker presenter in a signed-in app. The sheet is listed from
 * the synced account and its tiles are served from the upstream server. After a cellular prompt it
 * is downloaded into a local .mbtiles file, then served from that file with the server stopped,
 * and then deleted. The presenter's view is a dynamic proxy that only records refreshList lists
 * and showConfirm arguments, so the tests wait with idleUntil on those records or on the file.
 * Each test begins after resume has produced a list, and stop suspends the presenter before the
 * upstream shuts down.
 */
package org.welvavio.geoimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.welvavio.offline.OfflineJobsTest.idleUntil;
import static org.welvavio.offline.OfflineJobsTest.pixelCentre;
import static org.welvavio.offline.OfflineJobsTest.png;
import static org.welvavio.offline.OfflineJobsTest.tileX;
import static org.welvavio.offline.OfflineJobsTest.tileY;

import com.google.gson.JsonParser;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.GeoImageDetailsPresenter;
import org.welvavio.mobile.presenter.GeoImagePickerPresenter;
import org.welvavio.mobile.presenter.GeoImagePickerPresenter.Actions;
import org.welvavio.offline.OfflineJobsTest;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;
import stub.upstream.Tiles;

/**
 * Map sheets (geo-images) through GeoImagePickerPresenter and GeoImageService in the booted, signed-in
 * app: listed from the synced account, served from the stand-in, downloaded into the tile store
 * (AndroidTileDownloader and its service), served from there and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoImageJobsTest {
	/** Sheet GI1 covers 38.985..39.015 N, 120.02..119.98 W up to z15; this z15 tile lies inside it. */
	static final int Z = 15, X = tileX(Z, -120.0), Y = tileY(Z, 39.0);
	/**
	 * Signed-in app together with its upstream server and store; it is rebuilt for each test in
	 * boot and shut down in stop.
	 */
	private Upstream up;
	private GeoImagePickerPresenter presenter;
	/**
	 * Each refreshList call's items are copied when the call arrives, so later changes to the
	 * passed list do not alter the record; onlySheet reads the last entry.
	 */
	private final List<List<AppMenuItem>> lists = new ArrayList<>();
	/**
	 * Raw arguments of each showConfirm call; the download test reads index 1 as the pending
	 * action and passes index 2 back as that action's payload.
	 */
	private final List<Object[]> confirms = new ArrayList<>();

	@Before
	public void boot() throws Exception {
		up = Upstream.signedIn();
		// Set up before the presenter exists, because the download test starts downloads through
		// the presenter.
		OfflineJobsTest.bindableDownloadService();
		GeoImagePickerPresenter.View view = (GeoImagePickerPresenter.View) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { GeoImagePickerPresenter.View.class }, (proxy, method, args) -> {
					if (method.getName().equals("refreshList")) lists.add(new ArrayList<>((List<AppMenuItem>) args[0]));
					if (method.getName().equals("showConfirm")) confirms.add(args);
					// View methods that return boolean answer false and all others answer null; a
					// null for a primitive boolean return would make the proxy throw when it
					// unboxes the value.
					return method.getReturnType() == boolean.class ? false : null;
				});
		presenter = GeoImagePickerPresenter.create(up.app.app, view, AndroidSchedulers.mainThread(), up.app.get(ILogFactory.class));
		// Resume produces the first list, and boot waits for it, so onlySheet has a list to read
		// in every test.
		presenter.dispatchAction("resume", null, 0);
		idleUntil("the sheet list", () -> !lists.isEmpty());
	}

	@After
	public void stop() throws Exception {
		presenter.dispatchAction("suspend", null, 0);
		up.stop();
	}

	/**
	 * Fails unless the latest list holds exactly one item.
	 */
	private AppMenuItem onlySheet() {
		List<AppMenuItem> list = lists.get(lists.size() - 1);
		assertEquals(1, list.size());
		return list.get(0);
	}

	private File stored() {
		// Downloaded sheet file in the local tile store's default folder, named from the sheet id.
		return new File(up.app.get(LocalTileProvider.class).getDefaultStoragePath(), "geoimage-" + Store.GEOIMAGE_ID + ".mbtiles");
	}

	/** Asserts the sheet tile shows the stand-in's drawing: paper colour, brown 100 m contours. */
	static void assertSheet(BufferedImage img) {
		// Samples a 16 by 16 grid of pixel centres (8, 24, ... 248). A point whose elevation is
		// less than 4 m above a multiple of 100 must get the contour colour: 2102 gives a
		// remainder of 2, so contour, while 2150 gives 50, so paper.
		for (int py = 8; py < 256; py += 16) for (int px = 8; px < 256; px += 16) {
			double[] ll = pixelCentre(Z, X, Y, px, py);
			boolean contour = Tiles.elevation(ll[0], ll[1]) % 100 < 4;
			assertEquals(contour ? 0xFF965A28 : 0xFFF5EBD2, img.getRGB(px, py));
		}
	}

	@Test
	public void sheetIsListedFromTheAccountAndServedFromTheStandIn() throws Exception {
		AppMenuItem sheet = onlySheet();
		assertEquals("Stand-in Peak survey sheet", sheet.getText());
		assertEquals("ic_list_syncstate_remote", sheet.getIcon());
		assertEquals(Store.GEOIMAGE_ID, JsonParser.parseString(sheet.getPayload()).getAsJsonObject().getAsJsonObject("properties").get("backendImageId").getAsString());
		// Before any download, the service reports the sheet as remote.
		assertEquals(GeoImageService.DownloadState.REMOTE, up.app.get(GeoImageService.class).getLocalDataStatus(Store.GEOIMAGE_ID));

		assertSheet(png(up.app.get("/tile/geoimage_" + Store.GEOIMAGE_ID + "/" + Z + "/" + X + "/" + Y + ".png")));
		BackendGeoImage image = up.call(() -> up.dao().getGenericObject(BackendGeoImage.class, Store.GEOIMAGE_ID));
		assertEquals(15, image.getMaxZoom());
		// Longitude 119.9 W lies east of the sheet's 119.98 W edge, so this tile is outside the
		// sheet and answers 404.
		assertEquals(404, up.app.get("/tile/geoimage_" + Store.GEOIMAGE_ID + "/" + Z + "/" + tileX(Z, -119.9) + "/" + Y + ".png").status);
	}

	@Test
	public void sheetIsDownloadedServedLocallyAndDeleted() throws Exception {
		String ids = "[\"" + Store.GEOIMAGE_ID + "\"]";
		presenter.dispatchAction(Actions.DOWNLOAD_CONFIRM, ids, 0);
		// Robolectric's network is cellular and downloads default to Wi-Fi only, so the user is asked first
		assertEquals(Actions.ENABLE_CELLULAR, confirms.get(0)[1]);
		// Confirming cellular use with the prompt's payload is what leads to the saved file below.
		presenter.dispatchAction(Actions.ENABLE_CELLULAR, (String) confirms.get(0)[2], 0);
		idleUntil("the sheet shown as saved", () -> stored().exists() && "ic_list_syncstate_synced".equals(onlySheet().getIcon()));
		GeoImageService service = up.app.get(GeoImageService.class);
		assertEquals(GeoImageService.DownloadState.LOCAL, service.getLocalDataStatus(Store.GEOIMAGE_ID));
		assertEquals(0, service.checkDownloads().getSecond().getLong("files").longValue());
		// The stored file has the same byte length as the server's mbtiles file.
		assertEquals(up.server.getTiles().mbtiles("geoimage/" + stored().getName()).length(), stored().length());
		assertNotNull(up.call(() -> up.dao().getGenericObject(BackendGeoImage.class, Store.GEOIMAGE_ID)));

		// With the upstream stopped, the tile below can only come from the local file.
		up.server.stop();
		assertSheet(png(up.app.get("/tile/geoimage_" + Store.GEOIMAGE_ID + "/" + Z + "/" + X + "/" + Y + ".png")));

		presenter.dispatchAction(Actions.DELETE_CONFIRM, ids, 0);
		idleUntil("the sheet shown as remote", () -> "ic_list_syncstate_remote".equals(onlySheet().getIcon()));
		assertFalse(stored().exists());
		assertEquals(GeoImageService.DownloadState.REMOTE, service.getLocalDataStatus(Store.GEOIMAGE_ID));
		// With the local file gone and the upstream stopped, a tile inside the sheet fails with
		// 500, unlike the 404 for a tile outside it.
		assertEquals(500, up.app.get("/tile/geoimage_" + Store.GEOIMAGE_ID + "/" + Z + "/" + X + "/" + (Y + 1) + ".png").status);
	}

	@Test
	public void sheetDeletedFromTheAccountStaysListedAsSavedUntilDeletedFromItsDetails() throws Exception {
		// Dispatches ENABLE_CELLULAR directly, skipping DOWNLOAD_CONFIRM, and the sheet is still
		// saved.
		presenter.dispatchAction(Actions.ENABLE_CELLULAR, "[\"" + Store.GEOIMAGE_ID + "\"]", 0);
		idleUntil("the sheet saved", () -> "ic_list_syncstate_synced".equals(onlySheet().getIcon()));
		// After the account's UserGeoImage record is removed, a sync marks the payload ORPHANED,
		// while the local file keeps the sheet's icon as saved.
		up.store.deleteObject("UserGeoImage", "GEO001");
		presenter.dispatchAction(Actions.SYNC, "", 0);
		idleUntil("the orphaned sheet", () -> onlySheet().getPayload().contains("ORPHANED"));
		assertEquals("ic_list_syncstate_synced", onlySheet().getIcon());

		List<String> prompts = new ArrayList<>();
		// A second proxy view, this one for the details presenter, recording only the prompt
		// argument of showConfirm.
		GeoImageDetailsPresenter details = GeoImageDetailsPresenter.create(up.app.app, (GeoImageDetailsPresenter.View) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { GeoImageDetailsPresenter.View.class }, (proxy, method, args) -> {
					if (method.getName().equals("showConfirm")) prompts.add((String) args[1]);
					return method.getReturnType() == boolean.class ? false : null;
				}), AndroidSchedulers.mainThread(), up.app.get(ILogFactory.class));
		details.dispatchAction(GeoImageDetailsPresenter.Actions.START, onlySheet().getPayload(), 0);
		// DELETE only asks for confirmation; the file goes only after DELETE_CONFIRM.
		details.dispatchAction(GeoImageDetailsPresenter.Actions.DELETE, null, 0);
		assertEquals(GeoImageDetailsPresenter.Actions.DELETE_ARE_YOU_SURE, prompts.get(0));
		details.dispatchAction(GeoImageDetailsPresenter.Actions.DELETE_CONFIRM, null, 0);
		idleUntil("the saved file deleted", () -> !stored().exists());
	}
}
