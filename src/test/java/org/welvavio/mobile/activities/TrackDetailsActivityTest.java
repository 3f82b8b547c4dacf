/*
 * Tests TrackDetailsActivity reached through the track library, and how its results travel back.
 * openDetails keeps each screen and intent in fields: it signs in, opens Tracks from the drawer,
 * and waits for the Summit climb row. It then taps that row's more control, launches the details
 * screen and waits until the title shows. The tests hand each result back by hand with
 * returnResult, from details to picker and then from picker to main, so every hop can be checked
 * with assertReturned.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welvavio.mobile.R;

/**
 * Track details opened from a row of the track library: shown on the map, centred (the
 * result goes back through the library to the map screen), shared as a link or as a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class TrackDetailsActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * Set by openDetails and reused by the tests to pass results back along the same chain of
     * screens.
     */
    private MainActivity main;
    private Intent pickerIntent;
    private TrackPickerActivity picker;
    private Intent detailsIntent;

    private TrackDetailsActivity openDetails() throws Exception {
        main = signIn();
        clickNav(main, "Tracks");
        pickerIntent = nextStarted(main);
        picker = (TrackPickerActivity) launch(pickerIntent);
        ListView list = picker.findViewById(R.id.list);
        idleUntil("the tracks", () -> row(list, "Summit climb") >= 0);
        clickRowMore(list, "Summit climb");
        detailsIntent = nextStarted(picker);
        TrackDetailsActivity details = (TrackDetailsActivity) launch(detailsIntent);
        idleUntil("the details", () -> "Summit climb".equals(((TextView) details.findViewById(R.id.track_title)).getText().toString()));
        return details;
    }

    @Test
    public void showingATrackHereRefreshesTheLibrary() throws Exception {
        TrackDetailsActivity details = openDetails();
        // The link line shows the track's address on the upstream server, built from its id
        // TRK001.
        assertEquals("Location: " + upstream().getUrl() + "/t/TRK001", ((TextView) details.findViewById(R.id.link)).getText().toString());
        Menu menu = actionBarMenu(details);
        assertTrue(menu.findItem(R.id.show).isVisible());
        assertFalse(menu.findItem(R.id.hide).isVisible());

        // Showing the track swaps the menu to Hide and stores the id in the visible_tracks setting
        // as a JSON array.
        details.onOptionsItemSelected(menu.findItem(R.id.show));
        assertTrue(menu.findItem(R.id.hide).isVisible());
        assertEquals("[\"TRK001\"]", setting("visible_tracks"));

        // Going home returns tracklist/visible/dirty with an empty payload. Once the picker gets
        // it, the row's icon changes to ic_list_visible.
        details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertReturned(details, "tracklist/visible/dirty", "");
        returnResult(picker, detailsIntent, details);
        ListView list = picker.findViewById(R.id.list);
        idleUntil("the library to show it", () -> "ic_list_visible".equals(TrackPickerActivityTest.icon(list, "Summit climb")));
        picker.onBackPressed();
        // Leaving the library passes maps:tracks/updated_visible on to the map with no payload.
        assertReturned(picker, "maps:tracks/updated_visible", null);
    }

    @Test
    public void centringATrackGoesBackThroughTheLibraryToTheMap() throws Exception {
        TrackDetailsActivity details = openDetails();
        assertTrue(details.findViewById(R.id.open_button).isShown());
        clickText(details, "Show on map");
        // Centring returns tracklist/center with the quoted id. The picker forwards it as
        // maps:track/center, and once main receives it the track is in visible_tracks.
        assertReturned(details, "tracklist/center", "\"TRK001\"");

        returnResult(picker, detailsIntent, details);
        assertReturned(picker, "maps:track/center", "\"TRK001\"");
        returnResult(main, pickerIntent, picker);
        assertEquals("[\"TRK001\"]", setting("visible_tracks"));
        assertRan(main, "Summit climb");
    }

    @Test
    public void theTrackIsSharedAsALinkOrAsAGpxFile() throws Exception {
        TrackDetailsActivity details = openDetails();
        details.onOptionsItemSelected(actionBarMenu(details).findItem(R.id.share));
        idleUntil("the export types", () -> dialogList() != null);
        // The first export type shares the link text through a chooser, whose wrapped intent is
        // held in EXTRA_INTENT.
        clickDialogRow(0);
        Intent link = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(upstream().getUrl() + "/t/TRK001", link.getStringExtra(Intent.EXTRA_TEXT));

        details.onOptionsItemSelected(actionBarMenu(details).findItem(R.id.share));
        idleUntil("the export types", () -> dialogList() != null);
        // The second export type opens the Export Track list. Its second row writes a GPX file to
        // exports in the cache directory and sends it as an ACTION_SEND stream.
        clickDialogRow(1);
        idleUntil("the export choices", () -> dialogTitle().equals("Export Track"));
        clickDialogRow(1);
        Intent send = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("track-export.gpx", file.getLastPathSegment());
        String gpx = new String(Files.readAllBytes(new File(new File(details.getCacheDir(), "exports"), "track-export.gpx").toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<gpx") && gpx.contains("Summit climb"));
    }
}
