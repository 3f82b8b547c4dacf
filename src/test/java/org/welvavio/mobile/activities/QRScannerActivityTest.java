/*
 * Opens the drawer's "Scan QR Code" screen on a simulated back camera, then shows it preview
 * frames holding a map link, a team sign-up link, a trial link or plain text. A map link is
 * returned to the main screen as a qr/result with the server and path segments, and the main
 * screen then loads that map. A team link starts TeamJoinActivity, a trial link is looked up,
 * confirmed and redeemed, and text with no server shows "Invalid code" and closes the scanner with
 * RESULT_CANCELED.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * The drawer's "Scan QR Code" with codes for a map, a team sign-up and a trial, each held in
 * front of the camera as preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    /**
     * Kept so the main screen can receive the scanner's result for the same request that started
     * it.
     */
    private Intent scannerIntent;

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    private QRScannerActivity openScanner(MainActivity main) {
        // The camera and the camera permission must be in place before launch, or the scanner has
        // no camera to open.
        addBackCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scannerIntent = fromNav(main, "Scan QR Code");
        QRScannerActivity scanner = (QRScannerActivity) launch(scannerIntent);
        // The camera opens after launch, so the test waits before it creates the preview surface.
        idleUntil("the camera", () -> camera(scanner) != null);
        // Preview starts only once a surface exists, which the next check relies on.
        createPreviewSurface(scanner);
        assertTrue(shadowOf(camera(scanner)).isPreviewing());
        return scanner;
    }

    @Test
    public void mapCodeIsReturnedToTheMapWhichOpensIt() throws Exception {
        upstreamMap("MINE1", "My Map", "URL");
        MainActivity main = signIn();
        QRScannerActivity scanner = openScanner(main);
        String link = upstream().getUrl() + "/m/MINE1";

        View guide = scanner.findViewById(R.id.scan_guide);
        showFrame(scanner, qrFrame(camera(scanner), link));
        // The scan guide is activated while a code is in frame and cleared once a frame without
        // one arrives.
        assertTrue("a code is in view", guide.isActivated());
        showFrame(scanner, emptyFrame(camera(scanner)));
        assertFalse("the code is gone", guide.isActivated());
        // holdCode keeps the code in front of the camera until the scanner acts on it.
        holdCode(scanner, link);

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("qr/result", result.getStringExtra("action"));
        IJSONObject parts = RuntimeProperties.getJSONProvider().getJSONObject(result.getStringExtra("payload"));
        // The server is given as host and port, not as a full URL.
        assertEquals("localhost:" + upstream().getPort(), parts.getString("server"));
        // The path /m/MINE1 splits into segments, so the map code is at index 1.
        assertEquals("MINE1", parts.getJSONArray("segments").getString(1));

        shadowOf(main).receiveResult(scannerIntent, Activity.RESULT_OK, result);
        idleUntil("the scanned map to load", () -> web(main).getLastLoadedUrl().contains("/m/MINE1"));
    }

    @Test
    public void teamSignupCodeOpensTheTeamJoinPage() throws Exception {
        MainActivity main = signIn();
        QRScannerActivity scanner = openScanner(main);

        // A link of the form /group/<group>/signup/<join code>, which the scanner passes on as two
        // extras.
        holdCode(scanner, upstream().getUrl() + "/group/" + Store.TEAM_GROUP + "/signup/" + Store.TEAM_JOIN_CODE);

        Intent join = nextStarted(scanner);
        assertEquals(TeamJoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(Store.TEAM_GROUP, join.getStringExtra("groupId"));
        assertEquals(Store.TEAM_JOIN_CODE, join.getStringExtra("groupJoinCode"));
        Activity team = launch(join);
        String page = web(team).getLastLoadedUrl();
        // The team join screen opens the upstream's signature login page in its web view.
        assertTrue(page, page.startsWith(upstream().getUrl() + "/account/signaturelogin"));
    }

    @Test
    public void trialCodeIsLookedUpConfirmedAndRedeemed() throws Exception {
        // The account starts on the free features, so the trial can raise it to pro.
        upstream().getStore().accounts.get(Store.TEST_ACCOUNT).featuresId = "free";
        MainActivity main = signIn();
        QRScannerActivity scanner = openScanner(main);

        holdCode(scanner, upstream().getUrl() + "/trial/" + Store.TRIAL_CODE);

        // The code is looked up upstream before the question is shown, so the test waits for the
        // dialog.
        idleUntil("the trial offer", () -> dialog() != null && dialogMessage() != null && dialogMessage().startsWith("Use trial code"));
        assertEquals("Use trial code to try a Pro account for 30 days?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the trial to be activated", () -> dialog() != null && "Trial activated successfully".equals(dialogMessage()));
        // The redeem is recorded in the upstream store, and the offline account is refreshed to
        // pro.
        assertTrue(upstream().getStore().trials.get(Store.TRIAL_CODE).redeemedBy.contains(Store.TEST_ACCOUNT));
        assertEquals("pro", offlineAccount().getFeatureGroupId());

        // Dismissing the success message also closes the scanner.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void codeWithoutAServerIsInvalidAndClosesTheScanner() throws Exception {
        MainActivity main = signIn();
        QRScannerActivity scanner = openScanner(main);

        // Plain text has no server, so it cannot be a link the scanner acts on.
        holdCode(scanner, "just some text");

        assertNotNull(dialog());
        assertEquals("Invalid code", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
        // Closing after an invalid code returns RESULT_CANCELED, so the main screen gets no scan
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
