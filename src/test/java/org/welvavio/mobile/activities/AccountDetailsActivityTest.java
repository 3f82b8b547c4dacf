package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * The drawer's "Account" screen: view and sync the account, sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    private static AccountDetailsActivity openAccount(MainActivity main) {
        AccountDetailsActivity account = (AccountDetailsActivity) launch(fromNav(main, "Account"));
        // An enabled sign-out button is taken as the sign that the screen has finished loading the
        // account.
        idleUntil("the account", () -> account.findViewById(R.id.sign_out_button).isEnabled());
        return account;
    }

    @Test
    public void showsTheAccountAndSyncsWhatIsNewUpstream() throws Exception {
        MainActivity main = signIn();
        AccountDetailsActivity account = openAccount(main);
        assertEquals(Store.TEST_EMAIL, ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        String synced = ((TextView) account.findViewById(R.id.update_time)).getText().toString();
        assertTrue(synced, synced.startsWith("Last synced with localhost:" + upstream().getPort() + " at "));

        // Adds a track to the upstream store for the test account, so the sync below has something
        // new to bring down.
        upstream().getStore().putObject("UserTrack", "TRK009", Store.TEST_ACCOUNT, JsonParser.parseString("{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120.0,39.0],[-120.01,39.01]]},"
                + "\"properties\":{\"class\":\"UserTrack\",\"title\":\"Ridge walk\"}}").getAsJsonObject());
        account.findViewById(R.id.sync_button).performClick();
        // The button stays disabled while the sync runs; being enabled again marks its end.
        assertFalse(account.findViewById(R.id.sync_button).isEnabled());
        idleUntil("the sync", () -> account.findViewById(R.id.sync_button).isEnabled());

        SQLiteDAO dao = mobileApp().getDAO();
        // The DAO is opened just for this read and closed before the assertions.
        dao.open();
        UserTrack track = dao.getAccountObject(UserTrack.class, "TRK009");
        dao.close();
        assertNotNull("the new track was stored", track);
        assertEquals("Ridge walk", track.getTitle());
    }

    @Test
    public void syncWithExpiredCredentialsWarns() throws Exception {
        MainActivity main = signIn();
        AccountDetailsActivity account = openAccount(main);
        upstream().getStore().expireCredentials(Store.TEST_ACCOUNT);

        account.findViewById(R.id.sync_button).performClick();

        // Waits for any dialog whose message starts with the sync error, then checks the full
        // expired-credentials wording.
        idleUntil("the warning", () -> dialog() != null && dialogMessage() != null && dialogMessage().startsWith("Error syncing account"));
        assertTrue(dialogMessage(), dialogMessage().startsWith("Error syncing account -- user credentials may be expired!"));
        // After a failed sync the button is enabled again.
        assertTrue(account.findViewById(R.id.sync_button).isEnabled());
    }

    @Test
    public void signOutWithADraftAsksFirstThenRevokesTheDeviceAndReturnsToSignIn() throws Exception {
        MainActivity main = signIn();
        pageLoaded(main);
        // Saves a one-marker draft through the page's map:draft/save action, so that signing out
        // has data to warn about.
        page(main, "map:draft/save", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"M1\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.0,39.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}]}");
        idleUntil("the draft to be kept", () -> setting("draft_map") != null);
        pageLoaded(main);
        AccountDetailsActivity account = openAccount(main);

        account.findViewById(R.id.sign_out_button).performClick();
        assertEquals("Signing out will lose data on your current map. Do you want to continue without saving?", dialogMessage());
        // The negative button cancels: no screen is started and the sign-out button stays enabled.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("cancelled", account.findViewById(R.id.sign_out_button).isEnabled());

        account.findViewById(R.id.sign_out_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(account);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masks the flags so that only NEW_TASK and CLEAR_TASK are compared; any other flags on
        // the intent are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(account.isFinishing());
        assertNull("no account on the device", offlineAccount());
        assertNull("the draft is gone", setting("draft_map"));
        assertTrue("the device credential is revoked", upstream().getStore().credentials.values().stream().noneMatch(c -> c.accountId.equals(Store.TEST_ACCOUNT)));
    }
}
