/*
 * Opens map details from a row of the map library and checks the intent the library sends, the
 * screen's menu, opening the map, sharing a link, pushing a local map, deleting it, and a sync
 * that fails. Each test signs in, sets up its maps upstream or on the device, then opens the
 * library into the picker field and calls openDetails. openDetails also keeps the launch intent,
 * so a test can hand the details' result back to the picker. After each test the upstream server
 * is stopped.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.mobile.R;
import org.welvavio.mobile.model.AppMenuItem;

/**
 * Map details opened from a row of the map library, as the library opens them: open, push
 * or sync, share a link, delete, and the result the library gets back when the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDetailsActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // Stopping it again after the sync failure test has already stopped it is part of the
        // normal teardown.
        stopUpstream();
    }

    /** A map made on this device and not yet synced, as saving a draft stores it. */
    private static String localMap(String title) {
        // The map goes through the app's CollaborativeMapService with the offline account inside
        // withDao, as a draft would, so the library lists it with no upstream call.
        return withDao(dao -> {
            CollaborativeMap map = new CollaborativeMap();
            map.setDescription(title);
            map.setSharing(CollaborativeMap.Sharing.URL);
            map.setMapConfig("{\"activeLayers\":[[\"mb\",1]]}");
            // PENDING is what makes the library show the local sync icon and the details screen
            // offer Delete instead of a link.
            map.setState(AccountObject.State.PENDING);
            mobileApp().getComponents().get(CollaborativeMapService.class).create(map, dao.getOfflineAccount());
            // The code is read after create, so it is the one the service assigned; the delete
            // test expects this value as originalCode.
            return map.getCode();
        });
    }

    /**
     * Reads a view's text by id, for example the title, account or link shown on the details
     * screen.
     */
    private static String text(MapDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Looks the row up by its title and returns the icon name of the adapter item, which tells
     * synced and local maps apart.
     */
    private static String icon(ListView list, String title) {
        return ((AppMenuItem) list.getAdapter().getItem(row(list, title))).getIcon();
    }

    /**
     * Each test sets this before openDetails, and openDetails reads it; it stays the screen that
     * later receives the details' result.
     */
    private MapPickerActivity picker;
    /**
     * Holds the intent that started the details, so the delete test can return the result against
     * that same request.
     */
    private Intent launched;

    /**
     * Requires picker to be open; returns only after the details screen shows this title.
     */
    private MapDetailsActivity openDetails(String title) {
        ListView list = picker.findViewById(R.id.list);
        // The library fills in after it loads, so the row may not exist yet.
        idleUntil("the map " + title, () -> row(list, title) >= 0);
        clickRowMore(list, title);
        launched = nextStarted(picker);
        // The library tells the details screen which action to send back; the delete test expects
        // this same action in the result.
        assertEquals("list:refresh", launched.getStringExtra("resultAction"));
        MapDetailsActivity details = (MapDetailsActivity) launch(launched);
        // The details load after the screen starts, so the title is the sign that the screen is
        // ready.
        idleUntil("the details", () -> title.equals(text(details, R.id.map_title)));
        return details;
    }

    @Test
    public void aSyncedMapOpensOnTheMapAndSharesALinkWithAnAccessCode() throws Exception {
        // An upstream map with URL sharing, so the details show a link and a Share item.
        ScreenTestSupport.upstreamMap("MINE1", "My Map", "URL");
        MainActivity main = signIn();
        picker = openLibrary(main, "Your Maps");
        MapDetailsActivity details = openDetails("My Map");
        assertEquals("Your account", text(details, R.id.account));
        assertEquals(upstream().getUrl() + "/m/MINE1", text(details, R.id.link));
        Menu menu = actionBarMenu(details);
        assertTrue(menu.findItem(R.id.share).isVisible());
        // A synced map hides Delete; only the local map in the delete test shows it.
        assertFalse("only maps not yet synced can be deleted here", menu.findItem(R.id.delete).isVisible());

        details.findViewById(R.id.open_button).performClick();
        Intent open = nextStarted(details);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("map/open", open.getStringExtra("action"));
        // The payload is JSON, so the code arrives as a quoted string.
        assertEquals("\"MINE1\"", open.getStringExtra("payload"));

        details.onOptionsItemSelected(menu.findItem(R.id.share));
        idleUntil("the link types", () -> dialog() != null);
        clickDialogItem(1);
        // The started intent carries the actual send intent in EXTRA_INTENT, as an Android chooser
        // does, so the link text is read from that inner intent.
        Intent send = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(upstream().getUrl() + "/m/MINE1/"));
        // The access code is the last path segment of the shared link; the upstream store keys it
        // as map code, slash, access code.
        String code = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(16, upstream().getStore().accessCodes.get("MINE1/" + code).type);

        // Passing the open intent to the main screen stands for the details starting it, and the
        // map then becomes the current_map setting.
        main.onNewIntent(open);
        idleUntil("the map", () -> "MINE1".equals(setting("current_map")));
    }

    @Test
    public void aLocalMapIsPushedToTheAccountOnSync() throws Exception {
        MainActivity main = signIn();
        // The map is made before the library opens, so the first load already lists it.
        localMap("Local plan");
        picker = openLibrary(main, "Your Maps");
        assertEquals("ic_list_syncstate_local", icon(picker.findViewById(R.id.list), "Local plan"));
        MapDetailsActivity details = openDetails("Local plan");
        // A map that has never been synced has no upstream link, so the link row stays hidden.
        assertFalse("no link before the first sync", details.findViewById(R.id.link_label).isShown());

        details.onOptionsItemSelected(actionBarMenu(details).findItem(R.id.sync));
        assertEquals("Sync this local map to your online account?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The push is asynchronous; the link row appearing means it has finished.
        idleUntil("the pushed map", () -> details.findViewById(R.id.link_label).isShown());
        String link = text(details, R.id.link);
        // The code is read from the link instead of reusing the local code, and it is then checked
        // both in the link and upstream.
        String pushed = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(upstream().getUrl() + "/m/" + pushed, link);
        assertNotNull("the map is in the account upstream", upstream().getStore().object("CollaborativeMap", pushed));
        assertTrue(actionBarMenu(details).findItem(R.id.share).isVisible());

        // Back closes the screen; the library's icon for the map still changes to the synced one,
        // with no result handed back here.
        details.onBackPressed();
        assertTrue(details.isFinishing());
        ListView list = picker.findViewById(R.id.list);
        idleUntil("the synced map in the library", () -> "ic_list_map".equals(icon(list, "Local plan")));
    }

    @Test
    public void deletingALocalMapTakesItOffTheLibrary() throws Exception {
        MainActivity main = signIn();
        String code = localMap("Scratch");
        picker = openLibrary(main, "Your Maps");
        MapDetailsActivity details = openDetails("Scratch");

        MenuItem delete = actionBarMenu(details).findItem(R.id.delete);
        // Shown because the map is local, in PENDING state.
        assertTrue(delete.isVisible());
        details.onOptionsItemSelected(delete);
        assertEquals("Delete this map?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the details to close", details::isFinishing);
        // An empty newCode marks the map as deleted, for example a code of X gives originalCode X
        // and newCode empty.
        assertReturned(details, "list:refresh", "{\"originalCode\":\"" + code + "\",\"newCode\":\"\"}");

        // The picker receives the details' result for the request it started, and a list:refresh
        // result makes it reload.
        returnResult(picker, launched, details);
        ListView list = picker.findViewById(R.id.list);
        // A negative row means the title is no longer in the list.
        idleUntil("the library without the map", () -> row(list, "Scratch") < 0);
    }

    @Test
    public void aSyncThatCannotReachTheServerIsReported() throws Exception {
        ScreenTestSupport.upstreamMap("MINE1", "My Map", "URL");
        picker = openLibrary(signIn(), "Your Maps");
        MapDetailsActivity details = openDetails("My Map");
        // The upstream is stopped only after the details have loaded, so only the sync can fail to
        // reach it.
        stopUpstream();

        MenuItem sync = actionBarMenu(details).findItem(R.id.sync);
        details.onOptionsItemSelected(sync);
        idleUntil("the failure", () -> alertShown("unable to sync map"));
        // A null action view means the sync item's spinner is gone again after the failure.
        assertEquals(null, sync.getActionView());
    }
}
