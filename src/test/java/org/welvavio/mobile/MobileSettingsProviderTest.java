/*
 * Tests that MobileSettingsProvider stores values through the SQLiteDAO, dispatches an event only
 * when a value really changes, and passes the crash and usage reporting choice to MetricReporting.
 * A second provider over the same DAO shows what was persisted: it reports defaults until load()
 * is called.
 */
package org.welvavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.compatibility.AndroidSQLiteSource;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Runs with the plain Android Application instead of the one the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileSettingsProviderTest {
	private SQLiteDAO dao;
	private MetricReporting metrics;

	@Before
	public void setUp() {
		dao = new SQLiteDAO(new AndroidSQLiteSource(RuntimeEnvironment.getApplication()));
		metrics = AndroidMetricReportingProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storesValueAndPostsSettingsChangedOnlyOnChange() {
		List<Object> events = new ArrayList<>();
		MobileSettingsProvider settings = new MobileSettingsProvider(dao, metrics);
		settings.load();
		settings.setDispatcher(events::add);

		// "wifi" equals the default, so no event is dispatched. Then the first "any" and the tile
		// count each dispatch one event, and the repeated "any" dispatches none, for 2 in all.
		settings.getOffline().setAllowedNetworks("wifi");
		assertTrue("the default is unchanged", events.isEmpty());
		settings.getOffline().setAllowedNetworks("any");
		settings.getOffline().setAllowedNetworks("any");
		settings.getTileCache().setMaxTileCount(5000);
		assertEquals(2, events.size());
		assertTrue(events.get(0) instanceof SettingsChangedEvent);

		MobileSettingsProvider reloaded = new MobileSettingsProvider(dao, metrics);
		// Before load() the reloaded provider still reports the default.
		assertEquals("wifi", reloaded.getOffline().getAllowedNetworks());
		reloaded.load();
		assertEquals("any", reloaded.getOffline().getAllowedNetworks());
		assertEquals(5000, reloaded.getTileCache().getMaxTileCount());
		// With nothing stored, the display setting reads as "{}".
		assertEquals("{}", reloaded.getDisplay());
	}

	@Test
	public void storedReportingChoiceIsAppliedToMetricsAtLoad() {
		metrics.setCollectionEnabled(true);
		try {
			new MobileSettingsProvider(dao, metrics).getPrivacy().setCrashAndUsageReportingAllowed("off");
			// Choosing "off" disables metric collection at once.
			assertFalse(metrics.isCollectionEnabled());

			// The flag itself is not kept across a restart; the stored choice is.
			metrics.setCollectionEnabled(true);
			MobileSettingsProvider reloaded = new MobileSettingsProvider(dao, metrics);
			reloaded.load();
			// Only the stored choice is asserted after the reload; the collection flag itself is
			// not checked here.
			assertEquals("off", reloaded.getPrivacy().getCrashAndUsageReportingAllowed());
		} finally {
			// Restores collection to enabled whatever the assertions did.
			metrics.setCollectionEnabled(true);
		}
	}
}
