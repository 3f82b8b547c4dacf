/*
 * Opens Display Options from the drawer, changes the choices, and checks how they are stored and
 * applied. Map display choices are stored in MobileSettingsProvider only when Back closes the
 * screen; the main screen is then sent a browser_settings:apply script that carries them. The
 * night mode choice is stored in the app's default preferences, set as the AppCompat default, and
 * read back through MapSettingsActivity's static getter. After each test the night mode is set
 * back and the upstream server is stopped.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.UiTestSupport.*;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.R;

/**
 * Display options as the drawer opens them: the choices are stored when the screen closes
 * and the open map is told to apply them; the night mode is kept in the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLogWebViewShadow.class)
public class MapSettingsActivityTest {
    @After
    public void stopStandIn() throws Exception {
        // The AppCompat default night mode is static for the whole process, so it is set back here
        // or the Light choice would reach later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        stopUpstream();
    }

    /**
     * Kept from openDisplayOptions so the first test can check the scripts the main screen runs.
     */
    private MainActivity main;

    private MapSettingsActivity openDisplayOptions() throws Exception {
        main = signIn();
        clickNav(main, "Display Options");
        MapSettingsActivity options = (MapSettingsActivity) launch(nextStarted(main));
        // Runs the main-looper work that is queued, so the switches and choices show their stored
        // values before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    @Test
    public void choicesAreStoredOnCloseAndTheMapAppliesThem() throws Exception {
        MapSettingsActivity options = openDisplayOptions();
        Switch labels = options.findViewById(R.id.show_labels);
        assertTrue(labels.isChecked());
        // Labels start on, so one click turns them off and they are stored as "hidden".
        labels.performClick();
        ((Switch) options.findViewById(R.id.show_grid)).performClick();
        SeekBar intensity = options.findViewById(R.id.utm_intensity);
        // The slider stays off until the grid switch is on; the click above turns the grid on.
        assertTrue("the grid slider works once the grid is on", intensity.isEnabled());
        // Setting progress to 30 shows 60 on the label, and once the screen closes utmgrid major
        // is stored as 0.6.
        intensity.setProgress(30);
        assertEquals("60", ((TextView) options.findViewById(R.id.utm_intensity_label)).getText().toString());
        choose(options, R.id.units, "Metric");
        choose(options, R.id.north_reference, "Magnetic");
        ((Switch) options.findViewById(R.id.show_heading)).performClick();

        // Nothing is stored before this Back; onBackPressed writes the choices and finishes.
        options.onBackPressed();
        assertTrue(options.isFinishing());
        MobileSettingsProvider settings = mobileApp().getComponents().get(MobileSettingsProvider.class);
        IJSONObject display = RuntimeProperties.getJSONProvider().getJSONObject(settings.getDisplay());
        assertEquals("hidden", display.getString("maplabel"));
        assertEquals("metric", display.getString("units"));
        assertTrue(display.getJSONObject("utmgrid").getBoolean("show"));
        assertEquals(0.6, display.getJSONObject("utmgrid").getDouble("major"), 0.001);
        assertEquals("magnetic", settings.getLocation().getNorthReference());
        assertEquals("line", settings.getLocation().getShowHeading());

        // The apply script is queued on the main looper, so it is run before the script checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertRan(main, "browser_settings:apply");
        // The applied script carries the stored display JSON, so the changed units are in it.
        assertRan(main, "\"units\":\"metric\"");
    }

    @Test
    public void theNightModeIsKeptAndApplied() throws Exception {
        MapSettingsActivity options = openDisplayOptions();
        // Light is applied at once, without closing the screen.
        choose(options, R.id.night_mode, "Light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, PreferenceManager.getDefaultSharedPreferences(app()).getInt("", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // With Light chosen the night layer choice container is hidden.
        assertFalse("dark map layers only matter at night", options.findViewById(R.id.night_layers_container).isShown());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, MapSettingsActivity.getCurrentNightModeSetting(app()));
    }
}
