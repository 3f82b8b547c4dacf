/*
 * Drives the track list the way a user does, through the drawer of a signed-in MainActivity, and
 * checks what each action leaves behind: the stored "visible_tracks" setting, the row icons, the
 * result handed back to the map, a shared link and an exported GPX file. openTracks must run first
 * in each test, since it sets main and launched, which later result checks need. select and
 * endSelection open and close the multi-select action bar between actions.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.welvavio.mobile.R;
import org.welvavio.mobile.model.AppMenuItem;

/**
 * The track library: TrackPickerActivity as the drawer opens it; tracks shown and
 * hidden one at a time or several at once, exported to a file the user picks, shared as links,
 * and the map told of the change when the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class TrackPickerActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // Stops the upstream server started by signIn, so each test begins with a fresh one.
        stopUpstream();
    }

    /**
     * The parent screen; returnResult delivers the picker's result to it.
     */
    private MainActivity main;
    /**
     * The intent the drawer started, kept so the result goes back against the same request.
     */
    private Intent launched;

    /**
     * Signs in, taps the "Tracks" drawer row, launches the started intent and waits until the
     * "Summit climb" row is present, because the list fills after launch rather than at once.
     */
    private TrackPickerActivity openTracks() throws Exception {
        main = signIn();
        clickNav(main, "Tracks");
        launched = nextStarted(main);
        TrackPickerActivity picker = (TrackPickerActivity) launch(launched);
        idleUntil("the tracks", () -> row(picker.findViewById(R.id.list), "Summit climb") >= 0);
        return picker;
    }

    /**
     * Reads the icon name of the row's AppMenuItem, which the tests use as the visible or hidden
     * marker.
     */
    static String icon(ListView list, String title) {
        return ((AppMenuItem) list.getAdapter().getItem(row(list, title))).getIcon();
    }

    /** Long-press selection as the list offers it: multi-select mode, then the rows ticked. */
    private static void select(TrackPickerActivity picker, String... titles) {
        ListView list = picker.findViewById(R.id.list);
        // Multi-select mode is switched on through the action bar item, as the long-press path
        // offers it, before any row is ticked.
        picker.onOptionsItemSelected(actionBarMenu(picker).findItem(R.id.list_multi_select));
        for (String title : titles) {
            // Rows already ticked are left as they are, so selecting the same title twice does not
            // change the selection.
            if (!list.isItemChecked(row(list, title))) list.setItemChecked(row(list, title), true);
        }
        assertTrue("the action bar for the selection shows", picker.findViewById(R.id.bottom_app_bar).isShown());
    }

    /** The user closing the selection's action bar, if it is still open. */
    private static void endSelection(TrackPickerActivity picker) {
        // The ListView's selection action mode is read by reflection from its mChoiceActionMode
        // field; it is null once the selection has been closed.
        ActionMode mode = ReflectionHelpers.getField(picker.findViewById(R.id.list), "mChoiceActionMode");
        if (mode != null) mode.finish();
        // Idles the main looper so the bar's hiding and any list refresh finish before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingATrackShowsItAndClosingTellsTheMap() throws Exception {
        TrackPickerActivity picker = openTracks();
        ListView list = picker.findViewById(R.id.list);
        // A track starts hidden, so a single tap must switch it to visible.
        assertEquals("ic_list_hidden", icon(list, "Summit climb"));

        // Stored ids of tracks that are gone are dropped when the list reloads.
        withDao(dao -> { dao.putSetting("visible_tracks", "[\"GONE1\",\"GONE2\"]"); return null; });
        // The tap reloads the list, so the stored "GONE1" and "GONE2" ids are dropped and only
        // TRK001 remains.
        clickRow(list, "Summit climb");
        idleUntil("the track shown", () -> "ic_list_visible".equals(icon(list, "Summit climb")));
        assertEquals("[\"TRK001\"]", setting("visible_tracks"));

        // Going back finishes the picker with the update action and a null payload.
        picker.onBackPressed();
        assertReturned(picker, "maps:tracks/updated_visible", null);
        // Delivers the finished picker's result to main, which then dispatches the action to the
        // map's JavaScript.
        returnResult(main, launched, picker);
        assertRan(main, "org.welvavio.MobileMapUI.dispatch(\"maps:tracks/updated_visible\"");
    }

    @Test
    public void selectedTracksAreShownHiddenAndSharedAsLinks() throws Exception {
        TrackPickerActivity picker = openTracks();
        ListView list = picker.findViewById(R.id.list);
        select(picker, "Summit climb");
        picker.findViewById(R.id.show).performClick();
        idleUntil("the track shown", () -> "ic_list_visible".equals(icon(list, "Summit climb")));
        endSelection(picker);
        select(picker, "Summit climb");
        picker.findViewById(R.id.hide).performClick();
        idleUntil("the track hidden", () -> "ic_list_hidden".equals(icon(list, "Summit climb")));
        assertEquals("[]", setting("visible_tracks"));
        endSelection(picker);
        // Once the selection ends, the bottom action bar is no longer shown.
        assertTrue(!picker.findViewById(R.id.bottom_app_bar).isShown());

        select(picker, "Summit climb");
        picker.findViewById(R.id.share).performClick();
        // Share starts a chooser; the SEND intent it wraps carries the link as its text.
        Intent chooser = nextStarted(picker);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the upstream server's URL followed by /t/ and the track id.
        assertEquals(upstream().getUrl() + "/t/TRK001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void selectedTracksAreExportedToTheFileTheUserPicks() throws Exception {
        TrackPickerActivity picker = openTracks();
        select(picker, "Summit climb");
        picker.findViewById(R.id.export).performClick();
        // Export asks for a format first, then what to export; the first row of each dialog leads
        // to GPX.
        idleUntil("the export formats", () -> dialogTitle().equals("Export Type"));
        clickDialogRow(0);
        idleUntil("the export choices", () -> dialogTitle().equals("Export Track"));
        clickDialogRow(0);

        ShadowActivity.IntentForResult create = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/gpx+xml", create.intent.getType());
        assertEquals("Tracks.gpx", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The content resolver gets an output stream registered for this URI, so whatever the
        // picker writes there lands in the byte buffer.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ATracks.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(picker.getContentResolver()).registerOutputStream(document, written);
        // Returning RESULT_OK with the URI triggers the write of the selected tracks into the
        // buffer.
        shadowOf(picker).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));

        String gpx = new String(written.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<gpx") && gpx.contains("Summit climb"));
        // The toast names the saved file by the title the create-document request suggested.
        assertEquals("Saved Tracks.gpx", ShadowToast.getTextOfLatestToast());
    }
}
