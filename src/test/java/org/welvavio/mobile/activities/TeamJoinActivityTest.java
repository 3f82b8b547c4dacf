/*
 * Plays a team join from a sign-up link. hutCrew adds a joinable group to the upstream store, and
 * openJoinPage signs in and feeds MainActivity a VIEW intent for that group's signup path. It then
 * checks that TeamJoinActivity is started with the group id and join code as extras, and launches
 * it. The tests stand in for the page the WebView would run: they fetch its signed URL over HTTP,
 * call the nativeBridge methods on a separate thread, or call the WebChromeClient directly. Each
 * test then checks where the outcome leads.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * Joining a team from its link after signing in: TeamJoinActivity as the map screen opens it
 * for a team sign-up link, the signed join page it loads (the test plays the page), and the return
 * to the map once the page reports success, cancel or an error.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJoinActivityTest {
    /**
     * Both values appear in the link handed to MainActivity and again in the extras
     * TeamJoinActivity must receive.
     */
    private static final String GROUP = "202", CODE = "HUTS9";

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /** A second team on the stand-in that the test user can join with its code. */
    private static void hutCrew() throws Exception {
        Store store = upstream().getStore();
        Store.Account team = new Store.Account();
        team.id = "T2HUTS";
        team.title = "Hut Crew";
        team.firstName = "Hut";
        team.lastName = "Crew";
        // The team account is stored under its own id, and the group's accountId points back at
        // that id.
        store.accounts.put(team.id, team);
        Store.Group group = new Store.Group();
        group.id = GROUP;
        group.accountId = team.id;
        group.joinCode = CODE;
        group.joinType = 20;
        store.groups.put(group.id, group);
    }

    private static TeamJoinActivity openJoinPage() throws Exception {
        hutCrew();
        MainActivity main = signIn();
        // onNewIntent is called directly with a VIEW intent for the upstream URL plus "/group/" +
        // GROUP + "/signup/" + CODE.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(upstream().getUrl() + "/group/" + GROUP + "/signup/" + CODE)));
        Intent join = nextStarted(main);
        assertEquals(TeamJoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(GROUP, join.getStringExtra("groupId"));
        assertEquals(CODE, join.getStringExtra("groupJoinCode"));
        return (TeamJoinActivity) launch(join);
    }

    private static WebView web(TeamJoinActivity join) {
        return join.findViewById(R.id.webview);
    }

    /** The page calling the app's nativeBridge, as its script does: on a thread of the WebView's own. */
    private static void bridge(TeamJoinActivity join, String call, Object... args) throws Exception {
        Object bridge = shadowOf(web(join)).getJavascriptInterface("nativeBridge");
        Method method = null;
        // The method is found by name alone among public methods, so the args passed must fit its
        // parameters for invoke to succeed.
        for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(call)) method = m;
        method.setAccessible(true);
        Method found = method;
        Throwable[] failed = new Throwable[1];
        // The call runs on a thread named JavaBridge, off the main thread as a page script's call
        // would be. The thread is joined before anything is checked, and any throwable it hits is
        // kept in failed and rethrown below inside an AssertionError.
        Thread javaBridge = new Thread(() -> {
            try {
                found.invoke(bridge, args);
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        if (failed[0] != null) throw new AssertionError(call + " failed on the bridge thread", failed[0]);
        // Idling the main looper runs whatever the bridge call queued there, so callers can check
        // its effects straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        // The whole body is read into memory and decoded as UTF-8, after the try-with-resources
        // has closed the stream.
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void joiningOnThePageSyncsTheAccountAndReturnsToTheMap() throws Exception {
        TeamJoinActivity join = openJoinPage();
        String signed = shadowOf(web(join)).getLastLoadedUrl();
        // The WebView is loaded with a signed signaturelogin URL on the upstream server, not with
        // the signup path itself.
        assertTrue(signed, signed.startsWith(upstream().getUrl() + "/account/signaturelogin?"));

        // The page: the signed entry signs the browser in and sends it to the team's join form.
        HttpURLConnection entry = (HttpURLConnection) new URL(signed).openConnection();
        // Redirects are not followed, so the 302, its cookie and its Location can be read. The
        // cookie kept is the part of Set-Cookie before the first ';'.
        entry.setInstanceFollowRedirects(false);
        assertEquals(302, entry.getResponseCode());
        String cookie = entry.getHeaderField("Set-Cookie").split(";")[0];
        // Location is resolved against the signed URL, so a relative redirect path still gives a
        // full address.
        URL form = new URL(new URL(signed), entry.getHeaderField("Location"));
        assertEquals("/group/" + GROUP + "/signup/" + CODE, form.getPath());
        HttpURLConnection submit = (HttpURLConnection) form.openConnection();
        submit.setRequestMethod("POST");
        submit.setRequestProperty("Cookie", cookie);
        submit.setDoOutput(true);
        // The POST has an empty body: closing the output stream sends it with the session cookie.
        // The answer must be a page that calls nativeBridge.onSuccess().
        submit.getOutputStream().close();
        assertTrue(read(submit).contains("nativeBridge.onSuccess()"));

        // No script runs in the Robolectric WebView, so the test makes the page's onSuccess call
        // itself.
        bridge(join, "onSuccess");
        idleUntil("the return to the map", join::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(join).getComponent().getClassName());
        boolean joined = false;
        // The offline account is read from the app's database, and the join counts only if one of
        // its group relations names GROUP.
        for (UserAccountGroupRel rel : ScreenTestSupport.offlineAccount().getGroupRels()) joined |= GROUP.equals(rel.getGroupId());
        assertTrue("the synced account holds the new team", joined);
    }

    @Test
    public void linksAskingForANewWindowOpenInTheBrowser() throws Exception {
        TeamJoinActivity join = openJoinPage();
        WebChromeClient chrome = shadowOf(web(join)).getWebChromeClient();
        // A tap on a link gives an anchor hit with a URL. onCreateWindow must return false and
        // instead start an activity whose data is that URL.
        shadowOf(web(join)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/help"));
        assertFalse(chrome.onCreateWindow(web(join), false, true, null));
        assertEquals("https://example.org/help", shadowOf(join).getNextStartedActivity().getDataString());

        // A window the page's script opens has no link under a tap.
        shadowOf(web(join)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // With an unknown hit type and no URL, no window is made and no activity is started.
        assertFalse(chrome.onCreateWindow(web(join), false, false, null));
        assertEquals(null, shadowOf(join).getNextStartedActivity());
    }

    @Test
    public void cancelOnThePageJustCloses() throws Exception {
        TeamJoinActivity join = openJoinPage();
        bridge(join, "onCancel");
        // Cancel finishes the screen without starting anything, not even the map screen.
        assertTrue(join.isFinishing());
        assertEquals(null, shadowOf(join).getNextStartedActivity());
    }

    @Test
    public void anErrorFromThePageIsShownAndThenTheMapReturns() throws Exception {
        TeamJoinActivity join = openJoinPage();
        bridge(join, "onError", "This team link is not valid.");
        assertEquals("This team link is not valid.", dialogMessage());
        // The map screen is started only after the error dialog's neutral button is pressed.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), nextStarted(join).getComponent().getClassName());
    }
}
