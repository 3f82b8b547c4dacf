/*
 * Follows a guest from the sign-in screen's QR quick start into the scanner. The camera permission
 * is requested and granted by hand. A team signup link held to the camera then opens the sign-in
 * page with joinGroup, joinCode and guest set. The test does the browser's part itself by posting
 * that page's query over HTTP and feeding the redirect Location to LoginActivity. Both sides are
 * then checked: the app holds the guest account offline, and the server's store marks it as a
 * guest related to the team group.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.welvavio.common.model.UserAccount;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * Sign-in's "Join a team with a QR code": the camera permission asked for, a team code held
 * in front of the camera, the guest sign-in in the browser and the account that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginQRScannerActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    @Test
    public void guestJoinsATeamWithItsCodeBeforeSigningIn() throws Exception {
        upstream();
        LoginActivity login = (LoginActivity) launch(nextStarted(launch()));
        idleUntil("the reporting opt-in", () -> login.findViewById(R.id.usage_crash_reporting_view).isShown());
        // Accepting the reporting question moves sign-in on to the view that holds the QR quick
        // start.
        login.onClickAcceptReportingButton(login.findViewById(R.id.usage_crash_reporting_view));
        idleUntil("the QR quick start", () -> login.findViewById(R.id.qr_quick_start).isShown());
        login.findViewById(R.id.qr_quick_start).performClick();
        // The back camera is added before the scanner launches, so a camera exists once the
        // permission is granted.
        addBackCamera();
        LoginQRScannerActivity scanner = (LoginQRScannerActivity) launch(nextStarted(login));

        idleUntil("the camera permission request", () -> shadowOf(scanner).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull("no camera before the grant", camera(scanner));
        shadowOf(scanner).getNextStartedActivity(); // the system's permission dialog
        // The grant is recorded on the application first and then the result is delivered to the
        // scanner, in the order the system follows after its dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil("the camera", () -> camera(scanner) != null);
        // The preview surface is made only after the camera exists.
        createPreviewSurface(scanner);

        // The text held to the camera is the team signup link on the upstream server, of the form
        // /group/<group>/signup/<join code>.
        holdCode(scanner, upstream().getUrl() + "/group/" + Store.TEAM_GROUP + "/signup/" + Store.TEAM_JOIN_CODE);

        Uri signInPage = nextStarted(scanner).getData();
        assertEquals(upstream().getUrl() + "/app/activate/mobile", signInPage.buildUpon().clearQuery().build().toString());
        assertEquals(Store.TEAM_GROUP, signInPage.getQueryParameter("joinGroup"));
        assertEquals(Store.TEAM_JOIN_CODE, signInPage.getQueryParameter("joinCode"));
        assertEquals("true", signInPage.getQueryParameter("guest"));
        // The scanned link's server is kept as the app's pending upstream while no account exists
        // yet.
        assertEquals(upstream().getUrl(), mobileApp().getPendingUpstream().getString("server"));

        // The browser: "Continue as guest" posts the page's fields; the stand-in sends it back to the app.
        HttpURLConnection c = (HttpURLConnection) new URL(upstream().getUrl() + "/app/activate/mobile").openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app link the browser
        // would open, can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The form body is the sign-in page's own encoded query, so the join and guest fields
            // reach the server unchanged.
            out.write(signInPage.getEncodedQuery().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))));

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        UserAccount guest = offlineAccount();
        // Both checks read the server's store: the account must be a guest, and a relationship
        // from it to the team group must exist and not be marked deleted.
        assertTrue(upstream().getStore().accounts.get(guest.getId()).guest);
        assertTrue("the guest is in the team", upstream().getStore().rels.stream().anyMatch(
                r -> r.accountId.equals(guest.getId()) && r.targetId.equals(Store.TEAM_GROUP) && !r.deleted));
    }
}
