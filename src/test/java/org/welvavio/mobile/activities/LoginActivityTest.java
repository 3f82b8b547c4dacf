/*
 * Drives LoginActivity as MainActivity starts it when no account is stored. The reporting question
 * comes first, then the server picker, then sign-in in the browser, whose redirect comes back
 * through onNewIntent. Accept or Decline sets Firebase's default data collection, and declining
 * also stores seen_reporting_opt_in. Back from the picker returns to the question, and back again
 * leaves sign-in. Other tests check that extras sent by another app do not answer the question.
 * They also check that a redirect with an unknown code ends in an error and MainActivity with no
 * stored account.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * First run and sign-in on LoginActivity, started as MainActivity starts it when no
 * account is stored; the test plays the browser on the upstream stand-in's sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * upstream() is called first so the server is up before the app starts; launch() with no
     * intent gives MainActivity, whose next started activity is sign-in.
     */
    private static LoginActivity openSignIn() throws Exception {
        upstream();
        LoginActivity login = (LoginActivity) launch(nextStarted(launch()));
        idleUntil("the reporting opt-in", () -> login.findViewById(R.id.usage_crash_reporting_view).isShown());
        return login;
    }

    @Test
    public void declinedReportingIsStoredAndBackFromTheServerPickerReturnsToTheQuestion() throws Exception {
        LoginActivity login = openSignIn();
        assertEquals("Privacy Policy", ((TextView) login.findViewById(R.id.privacy_policy_link)).getText().toString());

        // Declining turns off default collection and records the question as seen, and the screen
        // then moves on to the server picker.
        clickText(login, "Decline");
        idleUntil("the server picker", () -> login.findViewById(R.id.server_picker_view).isShown());
        assertFalse(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
        assertEquals("true", setting("seen_reporting_opt_in"));
        assertTrue(login.findViewById(R.id.qr_quick_start).isShown());

        // Back from the server picker returns to the reporting view without leaving the activity;
        // only a second back finishes it.
        login.onBackPressed();
        assertTrue(login.findViewById(R.id.usage_crash_reporting_view).isShown());
        assertFalse(login.findViewById(R.id.server_picker_view).isShown());
        login.onBackPressed();
        assertTrue("Back on the question leaves sign-in", login.isFinishing());
    }

    @Test
    public void anotherAppCannotAnswerTheReportingQuestion() throws Exception {
        upstream();
        Intent fromMain = nextStarted(launch());
        // A copy of MainActivity's intent gets an action and payload that would answer the
        // question; the setting staying null shows that such extras are not acted on.
        LoginActivity login = (LoginActivity) launch(new Intent(fromMain)
                .putExtra("action", "account/set_seen_reporting_opt_in").putExtra("payload", "{\"acceptReporting\":false}"));
        idleUntil("the reporting opt-in", () -> login.findViewById(R.id.usage_crash_reporting_view).isShown());
        assertEquals(null, setting("seen_reporting_opt_in"));
    }

    @Test
    public void signInGoesThroughTheBrowserAndTheRedirectOpensTheMap() throws Exception {
        LoginActivity login = openSignIn();
        clickText(login, "Accept");
        assertTrue(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
        idleUntil("the server picker", () -> login.findViewById(R.id.server_picker_view).isShown());

        clickText(login, "Sign in to FieldMaps");
        Intent browser = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The query is cleared before the page address is compared, and the name parameter is
        // checked only for its fixed prefix.
        assertEquals(upstream().getUrl() + "/app/activate/mobile", page.buildUpon().clearQuery().build().toString());
        assertTrue(page.getQueryParameter("name"), page.getQueryParameter("name").startsWith("CalTopo App on "));

        // browserSignIn plays the browser with the test account on the sign-in page and returns
        // where it redirects; that URI is then handed to login as the browser would hand it.
        Uri redirect = Uri.parse(browserSignIn(page.toString(), Store.TEST_EMAIL, Store.TEST_PASSWORD));
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, redirect));
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Success ends with MainActivity started, login finishing and an offline account stored
        // under the test email.
        assertEquals(Store.TEST_EMAIL, ScreenTestSupport.offlineAccount().getEmail());
    }

    @Test
    public void aRedirectWithAnUnknownCodeShowsTheLoginErrorAndThenTheMapScreen() throws Exception {
        LoginActivity login = openSignIn();
        clickText(login, "Accept");
        idleUntil("the server picker", () -> login.findViewById(R.id.server_picker_view).isShown());
        clickText(login, "Sign in to FieldMaps");
        nextStarted(login);

        // The server knows no such code, so the exchange fails and the login error dialog follows.
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("welvavio://login?code=NOPE&name=Phone")));
        idleUntil("the login error", () -> dialog() != null);
        assertEquals("Please try to login again. If the error persists contact customer support.", dialogMessage());
        // The neutral button dismisses the error and still leads to MainActivity, with no account
        // stored.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(null, ScreenTestSupport.offlineAccount());
    }
}
