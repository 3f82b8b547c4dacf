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
		java.lang.reflect.Field f = org.welvavio.mobile.MobileApp.class.getDeclaredField("server"); f.setAccessible(true);
		Object ms = f.get(app.app);
		java.lang.reflect.Field g = MiniServer.class.getDeclaredField("server"); g.setAccessible(true);
		System.out.println("DUMP " + ((org.eclipse.jetty.server.Server) g.get(ms)).dump());
		app.stop();
	}
}
