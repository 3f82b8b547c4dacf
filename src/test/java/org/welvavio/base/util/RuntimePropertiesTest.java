/*
 * Checks how successive RuntimeProperties.initialize calls merge, and that the app's shipped
 * property files define every layer alias the code looks up. The properties are static state, so
 * each test loads what it needs itself.
 */
package org.welvavio.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.welvavio.base.mapping.LayerManager;

public class RuntimePropertiesTest {

	@Test
	public void laterFilesWinAndEarlierKeysStay() {
		RuntimeProperties.initialize(new ByteArrayInputStream("rpt.shared=base\nrpt.base=kept\n".getBytes(StandardCharsets.UTF_8)));
		RuntimeProperties.initialize(new ByteArrayInputStream("rpt.shared=override\n".getBytes(StandardCharsets.UTF_8)));
		// A null stream is accepted and changes nothing.
		RuntimeProperties.initialize(null);
		assertEquals("override", RuntimeProperties.getProperty("rpt.shared"));
		assertEquals("kept", RuntimeProperties.getProperty("rpt.base"));
		assertEquals("none", RuntimeProperties.getProperty("rpt.missing", "none"));
	}

	@Test
	public void appAssetsDefineEveryLayerTheCodeNamesAndPointUpstreamAtTheLocalStandIn() throws IOException {
		// The files and order CTApplication.boot loads in a debug build
		for (String name : new String[] {"base", "layers", "downstream", "mobile", "local-overrides"}) {
			// The paths resolve against the working directory, so the test must run from the
			// module root.
			RuntimeProperties.initialize(new FileInputStream("src/main/assets/" + name + ".properties"));
		}
		// Sources are built from the merged properties and cleaned before they are registered; the
		// alias lookups below depend on this.
		RuntimeProperties.setMapSources(LayerManager.cleanMapSources(LayerManager.getMapSourcesFromProperties()));

		for (String alias : new String[] {"udem", "udemaws", "dem", "dem2", "dem8", "oldjointdem", "naip", "n", "canopy",
				"canopyinternal", "nlcd", "nlcd2", "nlcdinternal", "cs", "globalimagery", "mbox", "mapnik", "mapnik2",
				"mapnik3", "aspect", "geoimage", "hs", "mb", "r2", "r3", "rb"}) {
			assertNotNull(alias, RuntimeProperties.getMapSourceByAlias(alias));
		}
		assertNull(RuntimeProperties.getMapSourceByAlias("nosuchlayer"));
		// Every listed background needs a template that starts either with /tile/ or with the {U}
		// placeholder.
		for (String name : RuntimeProperties.getProperty("welvavio.map.backgrounds").split(",")) {
			String template = RuntimeProperties.getProperty("welvavio.map.background." + name.trim() + ".template");
			assertTrue(template, template.startsWith("/tile/") || template.startsWith("{U}/"));
		}

		assertEquals("http://localhost:18181", RuntimeProperties.getUpstreamServer());
		// The servers property holds a JSON array of two entries.
		assertEquals(2, RuntimeProperties.getJSONProvider().getJSONArray(RuntimeProperties.getProperty("welvavio.upstream.servers")).size());
		String clientLayers = RuntimeProperties.getClientLayersWONative().toString();
		assertTrue(clientLayers.contains("\"alias\":\"mb\""));
		assertFalse(clientLayers.contains("\"alias\":\"udem\""));
	}
}
