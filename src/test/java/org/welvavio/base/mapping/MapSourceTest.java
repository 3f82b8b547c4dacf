/*
 * Covers MapSource zoom limits, parsing layer properties into sources, refresh-interval lookup,
 * and the JSON given to clients. The latitude cases show the maximum zoom dropping as the cosine
 * of latitude shrinks. At 59 degrees, cos is about 0.52 and the cap stays 18; at 70 degrees it is
 * about 0.34 and the cap falls to 17; at 80 degrees it is about 0.17 and the cap falls to 16.
 */
package org.welvavio.base.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public class MapSourceTest {

	@Test
	public void maxZoomIsCappedByGroundResolutionAtTheTilesLatitude() {
		MapSource source = new MapSource();
		source.setMaxZoom(18);
		assertEquals(18, source.getMaxZoom(0f));
		assertEquals(18, source.getMaxZoom(59f));
		assertEquals(17, source.getMaxZoom(70f));
		assertEquals(16, source.getMaxZoom(-80f));
		// Google rows: the one just below the equator, and row 0 near 85 degrees north
		assertEquals(18, source.getMaxZoom(18, 1 << 17));
		assertEquals(15, source.getMaxZoom(18, 0));
		source.setMaxResolution(0.5f);
		assertEquals(19, source.getMaxZoom(0f));
		source.setMaxZoom(null);
		assertEquals(21, source.getMaxZoom(0f));
		source.setBaseZoom(12);
		assertEquals(12, source.getBaseZoom(12, 1 << 11));
	}

	@Test
	public void zoomAndResolutionAreParsedFromLayerProperties() {
		// The assertions show that an integer resolution is read as a zoom level (14 becomes
		// Resolution(14)), while a value with an f suffix is taken as metres per pixel.
		RuntimeProperties.initialize(new ByteArrayInputStream((
				"welvavio.map.background.mstz.type=TMS\n"
				+ "welvavio.map.background.mstz.maxresolution=14\n"
				+ "welvavio.map.background.mstz.baseresolution=10\n"
				+ "welvavio.map.background.mstr.type=TILE\n"
				+ "welvavio.map.background.mstr.maxresolution=0.5f\n"
				+ "welvavio.map.background.mstr.minresolution=8\n").getBytes(StandardCharsets.UTF_8)));
		MapSource zoom = LayerManager.getSourceFromProperties("mstz");
		assertEquals((float) WebMercator.Resolution(14), zoom.getMaxResolution(), 1e-6f);
		assertEquals(14, zoom.getMaxZoom(10f));
		assertEquals(10, zoom.getBaseZoom(10, 512));
		assertEquals(5, zoom.getMinZoom());
		MapSource resolution = LayerManager.getSourceFromProperties("mstr");
		assertEquals(0.5f, resolution.getMaxResolution(), 0f);
		assertEquals(8, resolution.getMinZoom());
		assertEquals("mstr", resolution.getAlias());
	}

	@Test
	public void refreshIntervalGoesByConfigurationPrefixThenDefault() {
		MapSource source = new MapSource();
		// Before any configuration every lookup gives 0.
		assertEquals(0, (int) source.getRefreshInterval("any"));
		// Entries are separated by ';' and trimmed, and the bare number is the default. goes/fire
		// matches its own entry, goes/rgb-3600 falls back to the goes entry, and other keys and
		// null get 600.
		source.setRefreshIntervalStr("goes/fire=120; 600 ;goes=300");
		assertEquals(120, (int) source.getRefreshInterval("goes/fire"));
		assertEquals(300, (int) source.getRefreshInterval("goes/rgb-3600"));
		assertEquals(600, (int) source.getRefreshInterval("modis/overlay-mp"));
		assertEquals(600, (int) source.getRefreshInterval(null));
		try {
			// A bad number throws, and the settings already in place stay in force.
			source.setRefreshIntervalStr("goes=soon");
			fail("accepted a non-number");
		} catch (NumberFormatException expected) {
			assertEquals(120, (int) source.getRefreshInterval("goes/fire"));
		}
	}

	@Test
	public void clientPropertiesCarryNameTypeAndBboxWhenSet() {
		MapSource source = new MapSource();
		source.setName("geoimage-abc");
		source.setType(MapSource.Type.TILE);
		IJSONObject json = source.toJSONProperties();
		assertEquals("TILE", json.getString("type"));
		// bbox is left out until set; its order is west, south, east, north, so index 2 is -105.
		assertFalse(json.has("bbox", true));
		source.setBbox(new double[] {-106, 39, -105, 40});
		assertEquals(-105d, source.toJSONProperties().getJSONArray("bbox").getDouble(2), 0d);
	}
}
