/*
 * Drives SettingsActivity through its widgets and checks what the MobileSettingsProvider component
 * holds after each action. Every test opens the screen the same way through openSettings: it signs
 * in, taps the Settings drawer row, launches the started intent and waits for the cache size line.
 * The helpers read a view's text, fetch the provider from the app's components, and test whether
 * the latest dialog is a showing waiting dialog with a given message. The cache test polls that
 * last helper, so it passes only once the dialog has gone.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;

/**
 * App settings as the drawer opens them: each choice is stored as it is made; the tile
 * cache is resized and cleared behind a waiting dialog; a diagnostic report turns reporting on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // Runs after every test, pass or fail, so the upstream server a test used does not carry
        // over into the next one.
        stopUpstream();
    }

    private static SettingsActivity openSettings() throws Exception {
        MainActivity main = signIn();
        clickNav(main, "Settings");
        SettingsActivity settings = (SettingsActivity) launch(nextStarted(main));
        // The cache size line is filled in asynchronously, so waiting for its "Current size:"
        // prefix keeps the tests from reading a half-built screen.
        idleUntil("the settings", () -> text(settings, R.id.clear_cache_secondary).startsWith("Current size:"));
        return settings;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static MobileSettingsProvider stored() {
        return mobileApp().getComponents().get(MobileSettingsProvider.class);
    }

    private static boolean waitingShows(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing dialog, a dialog that is not showing, or one without the waiting_message view
        // all give null here, so a dismissed waiting dialog counts as not shown.
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.waiting_message);
        return text != null && message.equals(text.getText().toString());
    }

    @Test
    public void choicesAreStoredAsTheyAreMade() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("0.8.0", text(settings, R.id.version_text));
        // Exactly one of the two GPS rows must be visible: comparing their isShown values fails if
        // both show or neither does.
        assertNotEquals("one of the GPS rows shows", settings.findViewById(R.id.gps_track_detail).isShown(), settings.findViewById(R.id.gps_not_found).isShown());

        // The spinner label "Low" is stored as the lowercase value "low".
        choose(settings, R.id.item_record_detail, "Low");
        assertEquals("low", stored().getLocation().getRecordingLevel());

        Switch cellular = settings.findViewById(R.id.download_cellular);
        // Cellular downloads start off, and one click turns them on, which is stored as allowed
        // networks "any".
        assertFalse(cellular.isChecked());
        cellular.performClick();
        assertEquals("any", stored().getOffline().getAllowedNetworks());

        Switch reporting = settings.findViewById(R.id.crash_usage_reporting);
        // The starting state of reporting is not fixed, so the test flips whichever it is and
        // checks that the stored value follows the new state.
        reporting.setChecked(!reporting.isChecked());
        assertEquals(reporting.isChecked() ? "on" : "off", stored().getPrivacy().getCrashAndUsageReportingAllowed());
    }

    @Test
    public void theTileCacheIsResizedAndClearedBehindAWaitingDialog() throws Exception {
        SettingsActivity settings = openSettings();
        choose(settings, R.id.item_cache_size, "500 tiles");
        // The resize runs behind a waiting dialog, so the wait needs both the new limit of 500 and
        // the "Resizing cache ..." dialog gone.
        idleUntil("the resize", () -> stored().getTileCache().getMaxTileCount() == 500 && !waitingShows("Resizing cache ..."));

        clickText(settings, "Clear tile cache");
        assertEquals("Clear tile cache?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil("the cleared cache", () -> !waitingShows("Clearing cache ...") && text(settings, R.id.clear_cache_secondary).equals("Current size: 0.0MB, 0 tiles"));
        // After clearing, the size spinner is back at position 0 even though 500 tiles was chosen
        // above.
        assertEquals(0, ((Spinner) settings.findViewById(R.id.item_cache_size)).getSelectedItemPosition());
    }

    @Test
    public void aDiagnosticReportTurnsReportingOnAndIsConfirmed() throws Exception {
        SettingsActivity settings = openSettings();
        Switch reporting = settings.findViewById(R.id.crash_usage_reporting);
        // Reporting is forced off first, so the effect of the report turning it on can be seen.
        if (reporting.isChecked()) reporting.performClick();
        assertEquals("off", stored().getPrivacy().getCrashAndUsageReportingAllowed());

        clickText(settings, "Send diagnostic report");
        idleUntil("the confirmation", () -> alertShown("Report sent"));
        assertEquals("on", stored().getPrivacy().getCrashAndUsageReportingAllowed());
        // The stored value is already "on", but the switch is updated later, so it is waited for
        // rather than asserted.
        idleUntil("the switch on", reporting::isChecked);

        clickText(settings, "GPS diagnostics");
        assertEquals(GpsDiagnosticActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }
}
