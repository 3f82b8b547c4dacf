/*
 * A map sheet link whose parameters hold the older state (a list of markers) is written with full
 * parameters, and its mapState must come out as a GeoJSON FeatureCollection.
 */
package org.welvavio.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.compatibility.IJSONObject;

/** A map sheet's stored map state, as the sheet is written out with its full parameters. */
@RunWith(RobolectricTestRunner.class)
public class PDFLinkTest {

	@Test
	public void anOlderMapStateBecomesFeaturesThatKeepTheMarkersIcons() {
		PDFLink link = new PDFLink();
		// The url is a symbol and a colour joined by a comma; the test expects them split into
		// marker-symbol "hiking" and marker-color "#00FF00", with a hash added to the colour.
		link.setParameters("{\"datum\":\"WGS84\",\"state\":{\"Marker\":[{\"id\":\"M1\",\"label\":\"Hut\",\"url\":\"hiking,00FF00\"}]}}");
		IJSONObject state = link.toGeoJSON(true).getJSONObject("properties").getJSONObject("mapState");
		assertEquals("FeatureCollection", state.getString("type"));
		IJSONObject marker = state.getJSONArray("features").getJSONObject(0).getJSONObject("properties");
		assertEquals("Hut", marker.getString("title"));
		assertEquals("hiking", marker.getString("marker-symbol"));
		assertEquals("#00FF00", marker.getString("marker-color"));
	}
}
