/*
 * Opens the drawer's map sheet list and drives multi-select on one sheet. The bottom bar offers
 * download only while the sheet is remote and delete only once it is on the device. The row's icon
 * name follows the sheet's sync state. A second test stops the upstream server after the list has
 * loaded, so a sync from the action bar fails and a retry alert shows. Each test signs in afresh
 * through openSheets, and the helpers all work on the row titled SHEET.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.welvavio.mobile.R;
import org.welvavio.mobile.model.AppMenuItem;

/**
 * The map sheets list as the drawer opens it: sheets selected in the list are downloaded
 * or deleted with the bar that offers only what fits them, and a sync that fails offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoImagePickerActivityTest {
    private static final String SHEET = "Stand-in Peak survey sheet";

    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * Returns only once the list holds the SHEET row; row() gives a negative index while the row
     * is absent.
     */
    private static GeoImagePickerActivity openSheets() throws Exception {
        MainActivity main = signIn();
        clickNav(main, "Map Sheets");
        GeoImagePickerActivity picker = (GeoImagePickerActivity) launch(nextStarted(main));
        idleUntil("the sheets", () -> row(picker.findViewById(R.id.list), SHEET) >= 0);
        return picker;
    }

    /**
     * The row's icon name is how the tests see sync state: "ic_list_syncstate_remote" before the
     * download and "ic_list_syncstate_synced" after it.
     */
    private static String icon(ListView list) {
        return ((AppMenuItem) list.getAdapter().getItem(row(list, SHEET))).getIcon();
    }

    /**
     * Turns on multi-select through the list_multi_select option and then checks the SHEET row; a
     * checked row brings up the bottom app bar.
     */
    private static void selectSheet(GeoImagePickerActivity picker) {
        ListView list = picker.findViewById(R.id.list);
        picker.onOptionsItemSelected(actionBarMenu(picker).findItem(R.id.list_multi_select));
        list.setItemChecked(row(list, SHEET), true);
        assertTrue(picker.findViewById(R.id.bottom_app_bar).isShown());
    }

    /**
     * Reads ListView's private mChoiceActionMode by reflection and finishes it, then idles the
     * main looper so the bar updates before the next selection; a null mode means selection has
     * already ended.
     */
    private static void endSelection(GeoImagePickerActivity picker) {
        ActionMode mode = ReflectionHelpers.getField(picker.findViewById(R.id.list), "mChoiceActionMode");
        if (mode != null) mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedSheetsAreDownloadedAndThenDeleted() throws Exception {
        GeoImagePickerActivity picker = openSheets();
        // The download service, bound the way the app binds it, on Wi-Fi.
        System.setProperty("robolectric.bindRealServices", "true");
        // Wi-Fi is set here so the download goes straight to its confirmation dialog.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ListView list = picker.findViewById(R.id.list);
        assertEquals("ic_list_syncstate_remote", icon(list));

        selectSheet(picker);
        assertTrue(picker.findViewById(R.id.download).isShown());
        assertFalse("nothing selected is on the device yet", picker.findViewById(R.id.delete).isShown());
        picker.findViewById(R.id.download).performClick();
        // The regex accepts any text between "Download" and "of", so the check does not depend on
        // what the dialog puts there.
        assertTrue(dialogMessage(), dialogMessage().matches("Download .+ of GeoImage data\\?"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the download", () -> "ic_list_syncstate_synced".equals(icon(list)));
        // The first selection is ended so that the second selectSheet starts a new selection mode
        // and the bar reflects the sheet's saved state.
        endSelection(picker);

        selectSheet(picker);
        assertTrue(picker.findViewById(R.id.delete).isShown());
        assertFalse(picker.findViewById(R.id.download).isShown());
        picker.findViewById(R.id.delete).performClick();
        assertTrue(dialogMessage(), dialogMessage().matches("Delete .+ of GeoImage data\\?"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the deletion", () -> "ic_list_syncstate_remote".equals(icon(list)));
    }

    @Test
    public void aSyncThatFailsOffersARetry() throws Exception {
        GeoImagePickerActivity picker = openSheets();
        // The server is stopped after the list has loaded, so only the sync request meets the
        // failure.
        stopUpstream();
        MenuItem sync = actionBarMenu(picker).findItem(R.id.sync);
        picker.onOptionsItemSelected(sync);
        idleUntil("the failure", () -> alertShown("Unable to sync GeoImages. Retry sync?"));
        // Once the sync has failed, the sync item no longer carries an action view.
        assertNull(sync.getActionView());
    }
}
