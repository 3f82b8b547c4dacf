package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.testutil.BootedApp;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	private BootedApp app;

	@Before
	public void boot() throws Exception {
		app = new BootedApp();
	}

	@After
	public void stop() {
		app.stop();
	}

	private static IJSONObject json(BootedApp.Reply reply) {
		return RuntimeProperties.getJSONProvider().getJSONObject(reply.text());
	}

	@Test
	public void timestampAnswersOnlyWithTheKey() throws Exception {
		long before = System.currentTimeMillis();
		BootedApp.Reply r = app.get("/api/v0/timestamp?secretKey=" + app.key()); System.out.println("DBG " + r.status + " " + r.type + " [" + r.text() + "]");
		IJSONObject reply = json(r);
		assertEquals("ok", reply.getString("status"));
		assertTrue(reply.getJSONObject("result").getLong("timestamp") >= before);
		BootedApp.Reply noKey = app.get("/api/v0/timestamp");
		assertEquals(200, noKey.status);
		assertEquals("", noKey.text());
	}
}
