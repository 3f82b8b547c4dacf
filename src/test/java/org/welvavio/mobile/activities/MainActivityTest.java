/*
 * Checks MainActivity's map jobs from start to finish. These cover starting with and without an
 * account, drafts and saving them as maps, and opening, bookmarking and unlocking maps. They also
 * cover links and files from other apps, search, toolbar tools, export, sharing and alerts. Each
 * test signs in, sends messages as the page would with page(), and checks the scripts the activity
 * ran in the WebView through assertRan and scripts(). Stored settings and the DAO show what was
 * saved. saveDraftAsMap runs the full save flow and returns the new map's code for the tests that
 * need a saved map.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Marker;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * MainActivity's map jobs, each from the launcher with the app's real boot, signed in through the
 * upstream stand-in. The test plays the page's part through the AppDispatch bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class MainActivityTest {
    /**
     * A GeoJSON collection with one marker titled Camp at longitude -120.0, latitude 39.0; tests
     * store it as the draft and look for Camp in the saved map and in the exported GPX.
     */
    static final String DRAFT = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"m1\","
            + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.0,39.0]},\"properties\":{\"class\":\"Marker\",\"title\":\"Camp\"}}]}";

    /** A fresh stand-in for each test. */
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    @Test
    public void startSignedOutOpensSignIn() {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        // Without an account, a launcher start opens LoginActivity and finishes main.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Where the stand-in's sign-in page sends the browser back to.
        assertEquals(LoginActivity.class.getName(), resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("welvavio://login?code=C&name=N"))).getComponent().getClassName());
    }

    @Test
    public void startSignedInShowsABlankDraftFromTheLocalServer() throws Exception {
        MainActivity main = signIn();
        // The first page is a draft on the app's local server; fetching the same URL over HTTP
        // shows that the server actually serves it.
        String url = web(main).getLastLoadedUrl();
        assertTrue(url, url.startsWith(localUrl("/map.html?draft=")));
        assertEquals(Store.TEST_ACCOUNT, withDao(dao -> dao.getOfflineAccount().getId()));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(IOUtils.toString(page.getInputStream(), StandardCharsets.UTF_8).contains("appstate"));
        // A null dialog() means no dialog is showing, so the loading dialog has gone.
        assertNull("the loading dialog closes once the page has loaded", dialog());
    }

    @Test
    public void startReopensTheStoredDraftAndThenTheLastMap() throws Exception {
        MainActivity main = signIn();
        // The draft is stored in the draft_map setting as the exact JSON the page sent.
        page(main, "map:draft/save", DRAFT);
        idleUntil("the stored draft", () -> DRAFT.equals(setting("draft_map")));
        // A second launch with a draft stored opens map.html?draft=1 to restore it.
        MainActivity again = (MainActivity) launch();
        idleUntil("the map page", () -> web(again).getLastLoadedUrl() != null);
        assertEquals(localUrl("/map.html?draft=1"), web(again).getLastLoadedUrl());

        // Opening TEAM1 replaces the draft as what the next start reopens.
        page(again, "map/open", "\"TEAM1\"");
        idleUntil("the map", () -> localUrl("/m/TEAM1").equals(web(again).getLastLoadedUrl()));
        MainActivity third = (MainActivity) launch();
        idleUntil("the last map", () -> localUrl("/m/TEAM1").equals(web(third).getLastLoadedUrl()));
    }

    @Test
    public void saveTheDraftAsANewMap() throws Exception {
        MainActivity main = signIn();
        // After saving, the page shows the new map, and the DAO holds it with the title as
        // description and the test account as owner. The marker's title becomes its label, and the
        // draft setting is cleared.
        String code = saveDraftAsMap(main, "Trip");
        assertEquals(localUrl("/m/" + code), web(main).getLastLoadedUrl());
        CollaborativeMap map = withDao(dao -> dao.getAccountObject(CollaborativeMap.class, code));
        assertEquals("Trip", map.getDescription());
        assertEquals(Store.TEST_ACCOUNT, map.getAccountId());
        List<Marker> markers = withDao(dao -> dao.getMapObjects(Marker.class, code));
        assertEquals("Camp", markers.get(0).getLabel());
        assertNull(setting("draft_map"));
    }

    /** Draft → nav "Save Map" → dialog → the page's state → the new map's code. */
    static String saveDraftAsMap(MainActivity main, String title) {
        page(main, "map:draft/save", DRAFT);
        clickNav(main, "Save Map");
        // The wait is for the new map dialog specifically, found by its title field, and not for
        // any dialog.
        idleUntil("the new map dialog", () -> dialog() != null && dialog().findViewById(R.id.new_map_title) != null);
        ((EditText) dialog().findViewById(R.id.new_map_title)).setText(title);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Saving first asks the page for its state and names map:create/view_response as the reply
        // action, whose slash shows as \/ in the script's JSON. The test then sends that reply
        // itself with the title, the account and DRAFT.
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"map:state/request\"");
        assertRan(main, "\"resultAction\":\"map:create\\/view_response\"");
        page(main, "map:create/view_response", "{\"data\":{\"title\":\"" + title + "\",\"account\":\"" + Store.TEST_ACCOUNT + "\"},\"state\":" + DRAFT + "}");
        idleUntil("the new map", () -> web(main).getLastLoadedUrl().contains("/m/"));
        pageLoaded(main);
        String url = web(main).getLastLoadedUrl();
        // The code is everything after the first "/m/"; for a URL ending in /m/X1 this returns X1.
        return url.substring(url.indexOf("/m/") + 3);
    }

    @Test
    public void theMapReloadsWhenTheBackgroundSyncChangesItsCode() throws Exception {
        MainActivity main = signIn();
        // The map is first saved with a local code; the background sync gives it a new one, and
        // the page reloads under that code with an alert.
        String localCode = saveDraftAsMap(main, "Pushed");
        idleUntil("the reload", () -> !web(main).getLastLoadedUrl().endsWith("/m/" + localCode));
        assertAlert("Map was uploaded to server and must be reloaded.");
        String url = web(main).getLastLoadedUrl();
        String newCode = url.substring(url.indexOf("/m/") + 3);
        assertFalse(newCode.equals(localCode));
        // The server's copy under the new code keeps the title given when saving.
        assertEquals("Pushed", upstream().getStore().object("CollaborativeMap", newCode).feature.getAsJsonObject("properties").get("title").getAsString());
    }

    @Test
    public void autosaveClearAndCloseMaps() throws Exception {
        MainActivity main = signIn();
        page(main, "map:draft/save", DRAFT);
        Thread.sleep(1100); // the page's view saves are taken at most once a second
        page(main, "map:view_config/save", "{\"hash\":\"ll=39,-120&z=12\"}");
        // Both the draft and the view config are stored before clearing, so the clear is seen to
        // remove the draft.
        idleUntil("the stored draft and view", () -> DRAFT.equals(setting("draft_map")) && setting("draft_view_config") != null);

        // Clear Map asks first; only after the positive button is the draft setting removed.
        clickNav(main, "Clear Map");
        assertEquals("Close map draft? Unsaved objects will be lost.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the draft to clear", () -> setting("draft_map") == null);

        page(main, "map/open", "\"TEAM1\"");
        // current_map follows the open map; Close Map clears it and goes back to map.html.
        idleUntil("the map", () -> "TEAM1".equals(setting("current_map")));
        pageLoaded(main);
        clickNav(main, "Close Map");
        idleUntil("the map to close", () -> setting("current_map") == null && web(main).getLastLoadedUrl().contains("/map.html"));
    }

    @Test
    public void openAMapPickedFromTheLibrary() throws Exception {
        MainActivity main = signIn();
        clickNav(main, "Your Maps");
        // Your Maps starts MapPickerActivity for a result, with the account ID in its JSON
        // payload; the result is delivered by hand through receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getStringExtra("payload").contains(Store.TEST_ACCOUNT));
        // The picker answers with an action and payload pair, here map/open with the quoted code,
        // which main then runs.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("action", "map/open").putExtra("payload", "\"TEAM1\""));
        idleUntil("the picked map", () -> localUrl("/m/TEAM1").equals(web(main).getLastLoadedUrl()));
        assertEquals("TEAM1", setting("current_map"));
    }

    @Test
    public void bookmarkAMapByItsCode() throws Exception {
        MainActivity main = signIn();
        clickNav(main, "Your Maps");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // bookmark:create carrying the account ID opens the bookmark dialog, which shows the
        // upstream server's URL.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("action", "bookmark:create").putExtra("payload", "{\"id\":\"" + Store.TEST_ACCOUNT + "\"}"));
        idleUntil("the bookmark dialog", () -> dialog() != null && dialog().findViewById(R.id.bookmark_code) != null);
        assertEquals(upstream().getUrl(), ((TextView) dialog().findViewById(R.id.bookmark_server)).getText().toString());
        ((EditText) dialog().findViewById(R.id.bookmark_code)).setText("open1");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the bookmarked map", () -> localUrl("/m/OPEN1").equals(web(main).getLastLoadedUrl()));
        assertTrue(upstream().getStore().mapPermission(Store.TEST_ACCOUNT, "OPEN1") >= 10);
        assertNotNull(withDao(dao -> dao.getAccountObject(CollaborativeMap.class, "OPEN1")));
    }

    @Test
    public void unlockAProtectedMapWithItsPassword() throws Exception {
        MainActivity main = signIn();
        // Permission 10 shows unlock in place of add-item, and 20 reverses that, as the end of the
        // test checks.
        page(main, "map/notify_permission", "{\"permission\":10}");
        RoboMenu menu = toolbar(main);
        assertTrue(menu.findItem(R.id.unlock_map).isVisible());
        assertFalse(menu.findItem(R.id.add_map_item).isVisible());
        shadowOf(main).clickMenuItem(R.id.unlock_map);
        // The main looper is idled so the password dialog exists before its message is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Enter map password:", dialogMessage());
        ((EditText) dialog().findViewById(R.id.password)).setText("KEY42");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The password reaches the page as a map:unlock/request dispatch, and the page's error
        // reply comes back as an alert.
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"map:unlock/request\", {\"password\":\"KEY42\"});");

        page(main, "map:unlock/error", "{\"error\":\"Wrong password\"}");
        assertAlert("Wrong password");
        page(main, "map/notify_permission", "{\"permission\":20}");
        assertTrue(toolbar(main).findItem(R.id.add_map_item).isVisible());
        assertFalse(toolbar(main).findItem(R.id.unlock_map).isVisible());
    }

    /**
     * Builds a new menu and runs create and then prepare on it, so item visibility reflects the
     * permission at the time of the call.
     */
    static RoboMenu toolbar(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void appLinksOpenMapsShortLinksViewsAndTeams() throws Exception {
        MainActivity main = signIn();
        String server = upstream().getUrl();
        // Another app can start this screen with extras of its choosing: they run no action of the page.
        main.onNewIntent(new Intent().putExtra("action", "map/notify_permission").putExtra("payload", "{\"permission\":10}"));
        // The looper is idled before the check, so the ignored action has had every chance to run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(toolbar(main).findItem(R.id.unlock_map).isVisible());

        // A map link for a code not yet in the library opens the bookmark dialog with the code
        // filled in.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/m/OPEN1"))));
        idleUntil("the bookmark dialog", () -> dialog() != null && dialog().findViewById(R.id.bookmark_code) != null);
        assertEquals("OPEN1", ((EditText) dialog().findViewById(R.id.bookmark_code)).getText().toString());

        dialog().dismiss();
        // The short link leads to the same map, so the dialog comes up again with OPEN1; it is
        // kept so the next link can be seen to close it.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/l/SL001"))));
        idleUntil("the short link's map", () -> dialog() != null && dialog().findViewById(R.id.bookmark_code) != null);
        AlertDialog bookmark = dialog();
        assertEquals("OPEN1", ((EditText) bookmark.findViewById(R.id.bookmark_code)).getText().toString());

        // A map.html link with a hash loads the map view at that hash and closes any dialog that
        // is open.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/map.html#ll=39.1,-120.2&z=13"))));
        idleUntil("the map view", () -> web(main).getLastLoadedUrl().endsWith("#ll=39.1,-120.2&z=13"));
        assertFalse("the link closed the open dialog", bookmark.isShowing());

        // A team signup link starts TeamJoinActivity with the group and the join code as extras.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/group/" + Store.TEAM_GROUP + "/signup/" + Store.TEAM_JOIN_CODE))));
        Intent join = nextStarted(main);
        assertEquals(TeamJoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(Store.TEAM_GROUP, join.getStringExtra("groupId"));
        assertEquals(Store.TEAM_JOIN_CODE, join.getStringExtra("groupJoinCode"));

        // Any other link, a group's own page too, opens in the browser, whose bar shows the white close icon.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/group/" + Store.TEAM_GROUP))));
        Intent page = nextStarted(main);
        assertEquals(server + "/group/" + Store.TEAM_GROUP, page.getDataString());
        // The default of white in getIntExtra means a missing colour extra fails this check as
        // well.
        assertNotEquals(Color.WHITE, page.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, Color.WHITE));
    }

    @Test
    public void aLinkThatStartedTheAppOpensAfterSignIn() throws Exception {
        // A link given to signIn is handled only once sign-in is done, and it then opens the
        // bookmark dialog with its code.
        Intent link = resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:" + upstream().getPort() + "/m/OPEN1")));
        signIn(link);
        idleUntil("the deferred link", () -> dialog() != null && dialog().findViewById(R.id.bookmark_code) != null);
        assertEquals("OPEN1", ((EditText) dialog().findViewById(R.id.bookmark_code)).getText().toString());
    }

    @Test
    public void geoLinksCentreTheMap() throws Exception {
        MainActivity main = signIn();
        // geo:lat,lng becomes map:center with the order swapped, so geo:39.1,-120.2 gives
        // [-120.2,39.1], and z=12 becomes zoom 12.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:39.1,-120.2?z=12"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"map:center\", {\"center\":[-120.2,39.1],\"zoom\":12});");
        // A 0,0 position with q runs a search limited to local data; when both are given, center
        // and search go out in one script, center first.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Base%20Camp"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertRan(main, "\"search:request\", {\"query\":\"Base Camp\",\"localOnly\":true}");
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:39.2,-120.3?z=11&q=Camp"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertRan(main, "{\"center\":[-120.3,39.2],\"zoom\":11});org.welvavio.MobileMapUI.dispatch(\"search:request\", {\"query\":\"Camp\",\"localOnly\":true}");

        // A geo URI that does not parse gives an alert quoting it.
        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:nowhere"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertAlert("Unable to parse URI:\ngeo:nowhere");
    }

    @Test
    public void aFileSentToTheAppIsImportedIntoTheMap() throws Exception {
        MainActivity main = signIn();
        String gpx = "<gpx version=\"1.1\"><wpt lat=\"39.0\" lon=\"-120.0\"><name>Spring</name></wpt></gpx>";
        Uri file = Uri.parse("content://files.example/track.gpx");
        // The content URI is registered with the shadow resolver, so reading it returns the GPX
        // bytes; gone.kml below is never registered, so it has nothing to read and gives the
        // alert.
        shadowOf(main.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, file);
        main.onNewIntent(resolved(send));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The last script is the import call; the text between its first and last double quote is
        // the base64 of the file, which the check decodes back to the GPX.
        String script = scripts(main).get(scripts(main).size() - 1);
        assertTrue(script, script.startsWith("org.welvavio.widget.Importer.importContents(\""));
        String base64 = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
        assertEquals(gpx, new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));

        main.onNewIntent(resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files.example/gone.kml"), "application/vnd.google-earth.kml+xml")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertAlert("Unable to read file: content://files.example/gone.kml");
    }

    @Test
    public void searchForAPlace() throws Exception {
        MainActivity main = signIn();
        // The search menu item clicks the page's own search button, and the page's search:request
        // is then dispatched back to it.
        shadowOf(main).clickMenuItem(R.id.search);
        assertRan(main, "page.ui.buttons['search'].click()");
        page(main, "search:request", "{\"query\":\"Nowhere Hill\"}");
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"search:request\", {\"query\":\"Nowhere Hill\"});");
        // A null result gives an alert naming the query, while a coordinate pair centers the map
        // at the default zoom of 14.
        page(main, "search:result", "null");
        assertAlert("Could not find Nowhere Hill");
        page(main, "search:result", "[-120.0,39.0]");
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"map:center\", {\"center\": [-120.0,39.0], \"defaultZoom\": 14 });");
    }

    @Test
    public void theToolbarOpensThePagesMapTools() throws Exception {
        MainActivity main = signIn();
        // Permission 20 is set first so that the add map item tool is available to click.
        page(main, "map/notify_permission", "{\"permission\":20}");
        shadowOf(main).clickMenuItem(R.id.layers);
        assertRan(main, "page.ui.buttons['layers'].click()");
        shadowOf(main).clickMenuItem(R.id.map_items);
        assertRan(main, "page.ui.buttons['mapitems'].click()");
        shadowOf(main).clickMenuItem(R.id.map_tools);
        assertRan(main, "page.ui.buttons['measure'].click();");
        shadowOf(main).clickMenuItem(R.id.add_map_item);
        assertRan(main, "page.ui.dn.toggleAddMenu();");
        // measure:profile from the page makes the app call the Tools profile view.
        page(main, "measure:profile", "{}");
        assertRan(main, "org.welvavio.MapState.views.Tools.profile();");
    }

    @Test
    public void exportTheMapsItemsToAFile() throws Exception {
        MainActivity main = signIn();
        // export:save opens a choice dialog; item 1 writes "Map Items.gpx" to the exports cache
        // folder and shares it through a chooser started for a result.
        page(main, "export:save", "{\"format\":\"GPX\",\"data\":" + DRAFT + "}");
        assertEquals("Export Map Items", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        clickDialogItem(1);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        String gpx = new String(Files.readAllBytes(new File(new File(main.getCacheDir(), "exports"), "Map Items.gpx").toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<gpx") && gpx.contains("Camp"));
    }

    @Test
    public void shareALocationAsText() throws Exception {
        MainActivity main = signIn();
        // Only the text is checked, while uiBounds rides along; the text is sent as text/plain
        // through a chooser.
        page(main, "map:share_location", "{\"text\":\"39.00000 -120.00000\",\"uiBounds\":{\"left\":10.5,\"top\":20,\"width\":30,\"height\":40}}");
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("39.00000 -120.00000", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageAlertsAndTheHelpLink() throws Exception {
        MainActivity main = signIn();
        // The alert ID a'1 contains a single quote, so finishAlert gets 'a\'1' and the ID stays
        // inside the JS string.
        page(main, "alert/show", "{\"text\":\"Marker saved\",\"id\":\"a'1\"}");
        assertAlert("Marker saved");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertRan(main, "appInterface.finishAlert('a\\'1');");

        // Help opens a browser VIEW intent whose address ends in /help.
        clickNav(main, "Help");
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().endsWith(".example/help"));
    }
}
