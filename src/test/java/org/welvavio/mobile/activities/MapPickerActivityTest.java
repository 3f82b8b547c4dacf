/*
 * Drives the map library the way the drawer opens it and checks what it returns to the main
 * screen. Picking a row returns a map/open action with the map code, and handing that result to
 * the main screen loads the map's page. Sync fetches maps added upstream after the library opened,
 * and Add returns a request for a bookmark with the account id. Closing the library without a
 * change returns no result intent.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.mobile.R;
import org.welvavio.mobile.model.AppMenuItem;

import stub.upstream.Store;

/**
 * A map library: MapPickerActivity as the drawer opens it, its list of the
 * account's maps, the sync, and picking or adding a map, which goes back to the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPickerActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // Every test stops the upstream server it started through sign-in or a map set up there.
        stopUpstream();
    }

    @Test
    public void pickingAMapOpensItOnTheMap() throws Exception {
        ScreenTestSupport.upstreamMap("MINE1", "My Map", "URL");
        MainActivity main = signIn();
        clickNav(main, "Your Maps");
        // The drawer starts the library for a result, and launch gives the running picker for that
        // intent.
        Intent launched = nextStarted(main);
        MapPickerActivity picker = (MapPickerActivity) launch(launched);
        ListView list = picker.findViewById(R.id.list);
        idleUntil("the library", () -> row(list, "My Map") >= 0);
        assertEquals("Your Maps", picker.getTitle().toString());
        // ic_list_map is the icon of a synced map; a local one uses ic_list_syncstate_local.
        assertEquals("ic_list_map", ((AppMenuItem) list.getAdapter().getItem(row(list, "My Map"))).getIcon());

        clickRow(list, "My Map");
        // The code is sent as a quoted JSON string in the payload.
        assertReturned(picker, "map/open", "\"MINE1\"");
        // The main screen gets the picker's result for its own request and then loads the map's
        // URL in its web view.
        returnResult(main, launched, picker);
        idleUntil("the picked map", () -> localUrl("/m/MINE1").equals(web(main).getLastLoadedUrl()));
    }

    @Test
    public void syncShowsMapsNewUpstreamAndAddAsksTheMapScreenForABookmark() throws Exception {
        MainActivity main = signIn();
        MapPickerActivity picker = openLibrary(main, "Your Maps");
        ListView list = picker.findViewById(R.id.list);
        // The map is added upstream only after the library has loaded, so only the sync can bring
        // it in.
        ScreenTestSupport.upstreamMap("NEW22", "Made on the web", "URL");

        MenuItem sync = actionBarMenu(picker).findItem(R.id.sync);
        picker.onOptionsItemSelected(sync);
        // While the sync runs the menu item shows a spinner as its action view, and the wait below
        // also needs it cleared.
        assertNotNull("the sync item spins while syncing", sync.getActionView());
        idleUntil("the new map", () -> row(list, "Made on the web") >= 0 && sync.getActionView() == null);

        MenuItem add = actionBarMenu(picker).findItem(R.id.additem);
        assertTrue(add.isVisible());
        picker.onOptionsItemSelected(add);
        // The payload is the signed-in account id, so the main screen knows which account gets the
        // bookmark.
        assertReturned(picker, "bookmark:create", "{\"id\":\"" + Store.TEST_ACCOUNT + "\"}");
    }

    @Test
    public void backWithoutChangesReturnsNothing() throws Exception {
        MainActivity main = signIn();
        MapPickerActivity picker = openLibrary(main, "Your Maps");
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        // With nothing picked or changed, Back finishes the library without setting a result
        // intent.
        assertNull(org.robolectric.Shadows.shadowOf(picker).getResultIntent());
    }
}
