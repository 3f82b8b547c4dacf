/*
 * Tests TileViewerActivity with a WebView shadow that records postUrl, because the download page
 * is fetched by POST. openViewer signs in, passes a tile_download:response message with a fixed
 * hash to page() for main, and launches the viewer that gets started. The request helper talks to
 * the app's local server over HTTP. With it a test can render the posted page itself, send what
 * the page would send, and read download progress. The tests cover the loading dialog, the menu
 * actions and scroll lock that turn into javascript: URLs, back against the page's own stack, and
 * the download notification's Cancel action.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.welvavio.compatibility.AndroidTileDownloadService;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * Offline layers: TileViewerActivity opened as the map page asks for it, the download
 * page it posts for from the local server, download and delete started in that page, and the
 * download notification with its Cancel button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TileViewerActivityTest.PostingWebView.class)
public class TileViewerActivityTest {
    /** Robolectric's WebView, also keeping what was posted (postUrl is not recorded otherwise). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the latest post is kept, and both fields stay null until the viewer posts.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * Sent inside the response message and expected back as the fragment of the posted URL.
     */
    private static final String HASH = "12/39/-120";

    private static TileViewerActivity openViewer() throws Exception {
        MainActivity main = signIn();
        page(main, "tile_download:response", "{\"hash\":\"" + HASH + "\",\"state\":\"{}\"}");
        Intent viewer = nextStarted(main);
        assertEquals(TileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return (TileViewerActivity) launch(viewer);
    }

    private static WebView webView(TileViewerActivity viewer) {
        return viewer.findViewById(R.id.webview);
    }

    private static Dialog waiting() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is showing and has the waiting_message view. Otherwise the
        // result is null, so assertNull means the loading dialog is gone.
        return d != null && d.isShowing() && d.findViewById(R.id.waiting_message) != null ? d : null;
    }

    /** What the local server answers to the request, as the WebView would get it. */
    private static String request(String method, String path, String form) throws Exception {
        // Paths already starting with http are used as given, and any other path is resolved
        // through localUrl.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : localUrl(path)).openConnection();
        c.setRequestMethod(method);
        // With a form, the body is sent url-encoded as a browser would post it. Without one, no
        // body is written.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void theDownloadPageLoadsFromTheLocalServerAndStartsDownloadsAndDeletes() throws Exception {
        TileViewerActivity viewer = openViewer();
        assertEquals("Download Layers", viewer.getTitle().toString());
        Dialog loading = waiting();
        assertEquals("Loading ...", ((TextView) loading.findViewById(R.id.waiting_message)).getText().toString());

        PostingWebView web = (PostingWebView) shadowOf(webView(viewer));
        // The viewer posts to /client/data with the hash as fragment, and the form begins with the
        // test account id followed by its state.
        assertEquals(localUrl("/client/data") + "#" + HASH, web.postedUrl);
        String form = new String(web.postedData, StandardCharsets.UTF_8);
        assertTrue(form, form.startsWith("id=" + Store.TEST_ACCOUNT + "&state="));
        // The fragment is cut off before the request is made, since it is never sent to a server.
        assertTrue("the download page renders", request("POST", web.postedUrl.split("#")[0], form).contains(Store.TEST_ACCOUNT));
        // The shadow loads no page, so onPageFinished is called by hand and the looper is idled so
        // the loading dialog can be dismissed.
        web.getWebViewClient().onPageFinished(webView(viewer), web.postedUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the page is up", waiting());

        viewer.onOptionsItemSelected(actionBarMenu(viewer).findItem(R.id.download));
        // With downloads limited to Wi-Fi, Download asks first. The positive button switches
        // allowed networks to "any", and only then is the page asked to start the download.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Your current settings prevent downloading unless connected to Wi-Fi."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("any", mobileApp().getComponents().get(MobileSettingsProvider.class).getOffline().getAllowedNetworks());
        assertEquals("javascript:org.welvavio.AppOfflineMapManager.instance.checkStartDownload()", web.getLastLoadedUrl());

        viewer.onOptionsItemSelected(actionBarMenu(viewer).findItem(R.id.delete));
        assertEquals("javascript:org.welvavio.AppOfflineMapManager.instance.checkStartDelete()", web.getLastLoadedUrl());

        View lock = viewer.findViewById(R.id.scroll_lock);
        // Pressing the scroll lock view locks the page's scrolling on ACTION_DOWN, and releasing
        // it unlocks on ACTION_UP.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("javascript:org.welvavio.AppOfflineMapManager.instance.setScrollLock(true)", web.getLastLoadedUrl());
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("javascript:org.welvavio.AppOfflineMapManager.instance.setScrollLock(false)", web.getLastLoadedUrl());

        // A nav:web_stack message pushes a page whose title replaces the screen title. The first
        // back pops it in the page through mn.pop() and restores the title, and the second back
        // finishes the viewer.
        viewer.webDispatch("nav:web_stack", "{\"title\":\"Select Layers\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select Layers", viewer.getTitle().toString());
        viewer.onBackPressed();
        assertEquals("javascript:org.welvavio.mn.pop()", web.getLastLoadedUrl());
        assertEquals("Download Layers", viewer.getTitle().toString());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void backWhileThePageLoadsClosesTheViewer() throws Exception {
        TileViewerActivity viewer = openViewer();
        // Back on the loading dialog, before the page has finished, closes the viewer too.
        waiting().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aQueuedDownloadShowsANotificationWhoseCancelEmptiesTheQueue() throws Exception {
        TileViewerActivity viewer = openViewer();
        // The download service is created and bound with the app's own intent.
        System.setProperty("robolectric.bindRealServices", "true");
        NotificationManager nm = app().getSystemService(NotificationManager.class);

        // What the download page sends: a land-cover block, and a file the stand-in cannot sign,
        // which keeps the queue from finishing.
        String files = "{\"files\":[{\"id\":\"nlcd-38-119-33.mbtiles\",\"size\":2},{\"id\":\"topo-38-119-33.mbtiles\",\"size\":3}]}";
        // The file list goes URL-encoded in the json field of the form, as the page would post it.
        // The second file keeps the queue open, so Cancel has something to empty.
        request("POST", "/client/download?id=" + Store.TEST_ACCOUNT, "json=" + java.net.URLEncoder.encode(files, "UTF-8"));
        idleUntil("the download notification", () -> shadowOf(nm).getNotification(AndroidTileDownloadService.NOTIFICATION_DOWNLOADS) != null);
        Notification notification = shadowOf(nm).getNotification(AndroidTileDownloadService.NOTIFICATION_DOWNLOADS);
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent of the notification's content intent must open TileViewerActivity
        // with a JSON payload whose id is the test account.
        assertEquals(TileViewerActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals(Store.TEST_ACCOUNT, JsonParser.parseString(tap[tap.length - 1].getStringExtra("payload")).getAsJsonObject().get("id").getAsString());
        assertEquals("Cancel", notification.actions[0].title.toString());

        // Cancel is the first notification action, and sending its PendingIntent directly acts as
        // the tap.
        notification.actions[0].actionIntent.send();
        // Polls GET /client/download until its files count reaches 0. A checked exception from
        // request becomes an AssertionError, because the lambda cannot throw it.
        idleUntil("the emptied queue", () -> {
            try {
                JsonObject progress = JsonParser.parseString(request("GET", "/client/download", null)).getAsJsonObject();
                return progress.get("files").getAsInt() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
