/*
 * Drives one map sheet from the drawer's list to its details screen while on a cellular network.
 * The first download asks about the Wi-Fi-only setting, and accepting it stores "any" so the
 * download finishes. A delete returns the sheet to not saved, and Open finishes details with an
 * action that travels back through the picker to MainActivity. Results are handed on by hand with
 * receiveResult, details to picker and then picker to main. The map's scripts are read through the
 * JsLogWebViewShadow configured on the class, because the last checks look past the final script.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * A map sheet's details from the drawer's "Map Sheets": download over cellular once allowed,
 * delete, and open it on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class GeoImageDetailsActivityTest {
    /**
     * Stops the upstream server after each test, so every test signs in against a server of its
     * own.
     */
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * Reads the status line's text; it stays empty until the details have loaded, and the first
     * wait in the test keys on that.
     */
    private static String status(GeoImageDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.geo_image_status)).getText().toString();
    }

    @Test
    public void mapSheetIsDownloadedOverCellularDeletedAndOpenedOnTheMap() throws Exception {
        MainActivity main = signIn();
        // The download service, bound the way the app binds it.
        System.setProperty("robolectric.bindRealServices", "true");
        // A connected TYPE_MOBILE network is what makes the later download ask about the
        // Wi-Fi-only setting before doing anything.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        Intent pickerIntent = fromNav(main, "Map Sheets");
        GeoImagePickerActivity picker = (GeoImagePickerActivity) launch(pickerIntent);
        ListView list = picker.findViewById(R.id.list);
        // The adapter must exist and hold at least one row before row 0 is built and clicked;
        // earlier, getAdapter() would still be null.
        idleUntil("the map sheet list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Clicking row 0 makes the picker start the details screen, which nextStarted then
        // collects.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detailsIntent = nextStarted(picker);
        GeoImageDetailsActivity details = (GeoImageDetailsActivity) launch(detailsIntent);
        // A non-empty status marks the end of loading; the title, status and menu are checked only
        // after it.
        idleUntil("the details", () -> status(details).length() > 0);
        assertEquals("Stand-in Peak survey sheet", ((TextView) details.findViewById(R.id.geo_image_title)).getText().toString());
        assertEquals("Not saved to device", status(details));
        // Before any download only the download item is visible; delete shows up once the status
        // reads "Saved to device".
        Menu menu = toolbarMenu(details);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(details).clickMenuItem(R.id.download);
        // The dialog text is also passed as the assertion message, so a failure shows what
        // appeared instead.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Your current settings prevent downloading unless connected to Wi-Fi."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog changes the stored offline setting, and the download then runs on
        // the cellular network.
        assertEquals("any", mobileApp().getComponents().get(MobileSettingsProvider.class).getOffline().getAllowedNetworks());
        idleUntil("the download", () -> "Saved to device".equals(status(details)));
        // The same menu object is checked again, so its items are updated in place once the sheet
        // is saved.
        assertTrue(menu.findItem(R.id.delete).isVisible());

        shadowOf(details).clickMenuItem(R.id.delete);
        assertEquals("Remove offline data for geoimage?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the deletion", () -> "Not saved to device".equals(status(details)));

        // Open finishes the details screen and puts the sheet in its result intent with the action
        // "geo-image/open".
        details.findViewById(R.id.open_button).performClick();
        assertTrue(details.isFinishing());
        Intent opened = shadowOf(details).getResultIntent();
        assertEquals("geo-image/open", opened.getStringExtra("action"));
        // The details' result goes to the picker by hand; the picker then finishes with its own
        // result, which is passed to main the same way.
        shadowOf(picker).receiveResult(detailsIntent, Activity.RESULT_OK, opened);
        idleUntil("the picker to close", picker::isFinishing);
        shadowOf(main).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Every script main ran is searched, not only the last one, for the show call that carries
        // this sheet's ID.
        idleUntil("the sheet on the map", () -> scripts(main).stream().anyMatch(js -> js.contains("showBackendGeoImageOnMap(") && js.contains(Store.GEOIMAGE_ID)));
        // The map moves to the sheet's bbox, as the account object gives it.
        assertTrue(scripts(main).stream().anyMatch(js -> js.contains("showBackendGeoImageOnMap(") && js.contains("maps:set_bounds") && js.contains("-120.02,38.985")));
    }
}
