package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity's jobs, each from the launcher with the app's real boot and the upstream stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @AfterClass
    public static void stopStandIn() throws Exception {
        stopUpstream();
    }

    @Test
    public void startSignedOutOpensSignInAndTheRedirectComesBack() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ResolveInfo redirect = app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("welvavio://login?code=X&name=Y")), 0);
        assertEquals(LoginActivity.class.getName(), redirect.activityInfo.name);
    }

    @Test
    public void startSignedInLoadsABlankDraftFromTheLocalServer() throws Exception {
        MainActivity main = signIn();
        String url = web(main).getLastLoadedUrl();
        assertTrue(url, url.startsWith(localUrl("/map.html?draft=")));
        assertNotNull(dialog());
        pageLoaded(main);
        idleUntil("the loading dialog to close", () -> dialog() == null);
    }
}
