/*
 * Opens GpsDiagnosticActivity from Settings while the map follows the position continuously. It
 * checks the sensor rows and the tracking line, then that a fix fed in afterwards appears in the
 * fixes list. The follow request is sent before the screen opens, so tracking has already begun
 * and the "Tracking since" line has a start.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.fromNav;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.mobile.R;

/**
 * Settings' "GPS diagnostics" while the map follows the position.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsDiagnosticActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    private static String text(GpsDiagnosticActivity diag, int id) {
        return ((TextView) diag.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLocationServiceTrackingAndItsLatestFix() throws Exception {
        MainActivity main = signIn();
        enableGps(true);
        page(main, "location/follow-location", "{\"continuous\":true}");
        SettingsActivity settings = (SettingsActivity) launch(fromNav(main, "Settings"));
        settings.findViewById(R.id.gps_diagnostics).performClick();
        Intent intent = nextStarted(settings);
        assertEquals(GpsDiagnosticActivity.class.getName(), intent.getComponent().getClassName());

        GpsDiagnosticActivity diag = (GpsDiagnosticActivity) launch(intent);
        // gps_present stays empty until the screen has its data, so the wait keys on it before any
        // row is read.
        idleUntil("the location service", () -> text(diag, R.id.gps_present).length() > 0);
        assertEquals("Present", text(diag, R.id.gps_present));
        assertEquals("Not found", text(diag, R.id.compass_present));
        assertTrue(text(diag, R.id.tracking), text(diag, R.id.tracking).startsWith("Tracking since "));

        gpsFix(39.0, -120.0);
        // The fix at 39.0, -120.0 is shown with six decimals; the ±5 m accuracy and 2000.0 m
        // altitude are not passed here, so they come from gpsFix itself.
        idleUntil("the fix", () -> text(diag, R.id.fixes).contains("39.000000, -120.000000"));
        assertTrue(text(diag, R.id.fixes), text(diag, R.id.fixes).contains("±5 m alt 2000.0 m"));
    }
}
