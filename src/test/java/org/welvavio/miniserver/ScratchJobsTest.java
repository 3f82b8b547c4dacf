package org.welvavio.miniserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.testutil.BootedApp;

@RunWith(RobolectricTestRunner.class)
public class ScratchJobsTest {
	@Test
	public void probe() throws Exception {
		org.welvavio.common.request.RequestPropertyFilter.verboseLog = true;
		BootedApp app = new BootedApp();
		for (String p : new String[] {"/view", "/static/js/main.js", "/api/v0/timestamp?secretKey=" + app.key(), "/map.html"}) {
			BootedApp.Reply r = app.get(p);
			System.out.println("DBG " + p + " " + r.status + " " + r.type + " [" + r.text().substring(0, Math.min(300, r.text().length())) + "]");
		}
		app.stop();
	}
}
