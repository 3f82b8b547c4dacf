/*
 * Pins WebMercator's tile maths: metres, pixels, tile indices, the two row numberings, resolution
 * to zoom, and latitude scaling. The expected values are fixed numbers for known places, such as
 * London at zoom 10 and a round trip in Sydney. They fix the conventions: rows counted from the
 * south, 256-pixel tiles, and zoom chosen as the finest level that is not finer than the
 * resolution asked for.
 */
package org.welvavio.base.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebMercatorTest {

	/**
	 * Half the equator's circumference in metres, which is the extent of x and y either side of
	 * zero.
	 */
	private static final double HALF_WORLD = 20037508.342789244;

	@Test
	public void zoomOneTilesAreTheQuadrantsCountedFromTheBottom() {
		assertArrayEquals(new double[] { -HALF_WORLD, -HALF_WORLD, 0, 0 }, WebMercator.TileBounds(0, 0, 1), 1e-6);
		// Tile (1, 1) at zoom 1 is the north-east quadrant, with bounds in the order south, west,
		// north, east; 85.0511 is the projection's latitude limit.
		assertArrayEquals(new double[] { 0, 0, 85.0511287798, 180 }, WebMercator.TileLatLngBounds(1, 1, 1), 1e-9);
		// The row flip is 2^z - 1 - y: at zoom 1 row 0 becomes 1, and at zoom 10 row 340 becomes
		// 1023 - 340 = 683.
		assertEquals(1, WebMercator.GoogleY(0, 1));
		assertEquals(683, WebMercator.GoogleY(340, 10));
	}

	@Test
	public void londonLiesInGoogleTile511_340AtZoom10() {
		double[] meters = WebMercator.LatLngToMeters(51.5074, -0.1278);
		double[] pixels = WebMercator.MetersToPixels(meters[0], meters[1], 10);
		int[] tile = WebMercator.PixelsToTile(pixels[0], pixels[1]);
		assertArrayEquals(new int[] { 511, 683 }, tile);
		assertEquals(340, WebMercator.GoogleY(tile[1], 10));
		double[] bounds = WebMercator.TileLatLngBounds(tile[0], tile[1], 10);
		assertTrue(bounds[0] < 51.5074 && 51.5074 < bounds[2] && bounds[1] < -0.1278 && -0.1278 < bounds[3]);
	}

	@Test
	public void conversionsRoundTrip() {
		double[] meters = WebMercator.LatLngToMeters(-33.8688, 151.2093);
		assertArrayEquals(new double[] { -33.8688, 151.2093 }, WebMercator.MetersToLatLng(meters[0], meters[1]), 1e-9);
		double[] pixels = WebMercator.MetersToPixels(meters[0], meters[1], 15);
		assertArrayEquals(meters, WebMercator.PixelsToMeters(pixels[0], pixels[1], 15), 1e-6);
		// Flipping twice returns the original row.
		assertEquals(37, WebMercator.GoogleY(WebMercator.GoogleY(37, 8), 8));
		// Pixel 256 starts the second tile.
		assertArrayEquals(new int[] { 1, 0 }, WebMercator.PixelsToTile(256, 255.9));
	}

	@Test
	public void zoomIsTheFinestLevelNotFinerThanTheResolution() {
		// 156543.03 m per pixel is the full width, 2 * HALF_WORLD, over 256 pixels.
		assertEquals(156543.03392804097, WebMercator.Resolution(0), 1e-6);
		for (int z = 0; z < 22; z++) assertEquals(z, WebMercator.Zoom(WebMercator.Resolution(z)));
		// Zoom 14 is about 9.55 m per pixel, which is not finer than 9.5, while zoom 15 at about
		// 4.78 would be, so the answer is 14. A huge resolution clamps to 0.
		assertEquals(14, WebMercator.Zoom(9.5));
		assertEquals(0, WebMercator.Zoom(1e9));
	}

	@Test
	public void scaleAndLatitudeDependentZoom() {
		// At 60 degrees the scale factor is cos 60 = 0.5, so the nominal zoom-16 resolution is
		// reached one level lower, at 15.
		assertEquals(0.5, WebMercator.getScaleFactor(WebMercator.LatLngToMeters(60, 0)[1]), 1e-12);
		float nominal = (float) WebMercator.NominalResolutionForZoom(16);
		assertEquals(16, WebMercator.getZoomForResolutionAndLatitude(nominal, 0f));
		assertEquals(15, WebMercator.getZoomForResolutionAndLatitude(nominal, 60f));
		assertEquals(66.51326, WebMercator.GoogleTileCenterLat(1, 0), 1e-4);
	}
}
