/*
 * Covers paths in the base of the app's screens that the other screen tests do not take. Back on a
 * page alert still calls the page's finishAlert with the alert's id. Back on the sign-out confirm
 * runs its cancel action, so the account screen stays open and its button works again. A location
 * permission that is refused starts no follow task and does not keep the screen on.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.welvavio.mobile.R;

/**
 * What every screen's base does for its presenter, on the paths the screens' own tests do not
 * take: Back on a dialog that carries an action, and a permission the user refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class PresenterActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // Each test signs in, which starts the upstream server stopped here.
        stopUpstream();
    }

    @Test
    public void backOnAPageAlertStillTellsThePageItClosed() throws Exception {
        MainActivity main = signIn();
        // The page asks for an alert with id a1; the id is what the close call must send back.
        page(main, "alert/show", "{\"text\":\"Layer unavailable\",\"id\":\"a1\"}");
        assertEquals("Layer unavailable", dialogMessage());
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back closes the alert as OK would and the page still receives finishAlert with the same
        // id.
        assertRan(main, "appInterface.finishAlert('a1');");
    }

    @Test
    public void backOnAConfirmSendsItsCancelAction() throws Exception {
        MainActivity main = signIn();
        // A draft is kept before sign-out, and the sign-out click then shows a dialog whose Back
        // is tested below.
        page(main, "map:draft/save", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"M1\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.0,39.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}]}");
        idleUntil("the draft to be kept", () -> setting("draft_map") != null);
        clickNav(main, "Account");
        AccountDetailsActivity account = (AccountDetailsActivity) launch(nextStarted(main));
        idleUntil("the account", () -> account.findViewById(R.id.sign_out_button).isEnabled());

        account.findViewById(R.id.sign_out_button).performClick();
        // The button stays disabled while the dialog is open.
        assertFalse(account.findViewById(R.id.sign_out_button).isEnabled());
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back runs the dialog's cancel action, which enables the button again instead of signing
        // out.
        assertTrue("sign-out was called off", account.findViewById(R.id.sign_out_button).isEnabled());
        assertFalse(account.isFinishing());
    }

    @Test
    public void aRefusedLocationPermissionStartsNothing() throws Exception {
        MainActivity main = signIn();
        // GPS is off, so following needs the permission request this test refuses.
        enableGps(false);
        page(main, "location/follow-location", "{\"continuous\":true}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both answers are denials, so no location permission is granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the follow-task updates nor the searching status reach the page after the
        // refusal.
        assertTrue(scripts(main).stream().noneMatch(js -> js.contains("followTaskUpdate") || js.contains("gpsSearching")));
        // The keep-screen-on flag is clear, so the refusal did not leave the screen held awake.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
