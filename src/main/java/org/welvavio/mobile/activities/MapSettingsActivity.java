/*
 * Shows and edits map display settings: spinners and switches write straight into a
 * MapSettingsData object, and each user change sends the whole object as JSON to the presenter.
 * The presenter pushes state back through update, which rewrites every control, and the isUpdating
 * flag keeps those changes made from code, and the ones made while onCreate builds the screen,
 * from being sent back. Night mode is kept apart from that object: it is read from and written to
 * the default SharedPreferences and applied at once through AppCompatDelegate. Spinner tags record
 * the last known position, so selections set from code are not taken as user edits.
 */
package org.welvavio.mobile.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.model.MapSettingsData;
import org.welvavio.mobile.presenter.MapSettingsPresenter;

//TODO i18n
public class MapSettingsActivity extends PresenterActivity<MapSettingsPresenter> implements MapSettingsPresenter.View {

    private static final String DARK_MODE_SETTING_KEY = "";
    private SeekBar utmSlider;
    private TextView utmValue;

    /**
     * Starts as a default instance so onCreate can build the spinners from its selectOptions and
     * indices; update later replaces it, and the control listeners always write into whatever
     * object this field holds.
     */
    private MapSettingsData data = new MapSettingsData();

    /**
     * True until onCreate finishes and again for the length of update; while it is set,
     * dispatchUpdate sends nothing.
     */
    private boolean isUpdating = true;

    public MapSettingsActivity() {
        super(R.layout.activity_map_settings);
    }

    /**
     * Falls back to a platform-dependent default when nothing is stored: below Android Q (API 29)
     * that is MODE_NIGHT_AUTO_BATTERY, otherwise MODE_NIGHT_FOLLOW_SYSTEM, matching the first
     * option offered in onCreate.
     */
    public static int getCurrentNightModeSetting(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int nightModeDefault = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        return sharedPreferences.getInt(DARK_MODE_SETTING_KEY, nightModeDefault);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three rows, one per night mode, with only the second column of each row filled; the
        // parallel value array maps a spinner position to its AppCompatDelegate mode.
        String[][] nightModeOptionLabels = new String[3][2];
        int[] nightModeOptionValue = new int[3];

        int optionIndex = 0;
        // The first option depends on the API level in the same way as the stored default, so with
        // nothing stored position 0 is selected.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            nightModeOptionLabels[optionIndex][1] = "Use system default";
            nightModeOptionValue[optionIndex] = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else {
            nightModeOptionLabels[optionIndex][1] = "Set by Battery Saver";
            nightModeOptionValue[optionIndex] = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }
        optionIndex++;
        nightModeOptionLabels[optionIndex][1] = "Dark";
        nightModeOptionValue[optionIndex] = AppCompatDelegate.MODE_NIGHT_YES;
        optionIndex++;
        nightModeOptionLabels[optionIndex][1] = "Light";
        nightModeOptionValue[optionIndex] = AppCompatDelegate.MODE_NIGHT_NO;

        int nightModeCurrent = getCurrentNightModeSetting(this);
        // If the stored mode matches none of the three values, position 0 is selected.
        int nightModeCurrentIndex = 0;
        for (int j = 0; j < nightModeOptionValue.length; j++) {
            if (nightModeOptionValue[j] == nightModeCurrent) {
                nightModeCurrentIndex = j;
                break;
            }
        }

        View nightLayersContainer = findViewById(R.id.night_layers_container);

        // The dark layers switch is hidden while the mode is Light.
        nightLayersContainer.setVisibility(nightModeCurrent == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);

        // Maps the position to a mode, e.g. position 1 stores and applies MODE_NIGHT_YES. The
        // shared spinner listener still calls dispatchUpdate after this, sending data unchanged.
        setupSpinner(R.id.night_mode, nightModeOptionLabels, nightModeCurrentIndex, x -> {
            int nightModeNew = nightModeOptionValue[x];

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putInt(DARK_MODE_SETTING_KEY, nightModeNew).apply();

            AppCompatDelegate.setDefaultNightMode(nightModeNew);

            nightLayersContainer.setVisibility(nightModeNew == AppCompatDelegate.MODE_NIGHT_NO ? View.GONE : View.VISIBLE);
        });
        setupSpinner(R.id.datum, data.selectOptions.get("datum"), data.datum, x -> data.datum = x);
        setupSpinner(R.id.units, data.selectOptions.get("units"), data.units, x -> data.units = x);
        setupSpinner(R.id.coordinates, data.selectOptions.get("coordinates"), data.primaryCoordinates, x -> data.primaryCoordinates = x);
        setupSpinner(R.id.coordinates_2nd, data.selectOptions.get("coordinates"), data.secondaryCoordinates, x -> data.secondaryCoordinates = x);
        setupSwitch(R.id.night_layers, x -> data.useDarkLayers = x);
        setupSwitch(R.id.show_labels, x -> data.showLabels = x);
        setupSwitch(R.id.show_scalebar, x -> data.showScaleBar = x);
        // The grid switch also decides whether the intensity slider is enabled, so it refreshes
        // the slider straight away.
        setupSwitch(R.id.show_grid, x -> { data.showGrid = x; updateIntensity(); });
        setupSwitch(R.id.show_coordinates, x -> data.showCoordinates = x);
        setupSwitch(R.id.show_heading, x -> data.showHeading = x);
        setupSpinner(R.id.north_reference, data.selectOptions.get("northReference"), data.northReference, x -> data.northReference = x);

        utmValue = findViewById(R.id.utm_intensity_label);
        utmSlider = findViewById(R.id.utm_intensity);
        // The slider moves in half units: progress 0..50 maps to gridIntensity 0..100 in steps of
        // 2, e.g. progress 25 gives 50.
        utmSlider.setMax(50);
        utmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so progress changes made from code, such as in
                // updateIntensity, also rewrite gridIntensity; dispatchUpdate then drops them
                // while isUpdating is set.
                data.gridIntensity = 2*utmSlider.getProgress();
                updateIntensity();
                dispatchUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set from the default data while isUpdating is still true, so the listener this fires
        // runs without sending anything.
        Switch nightLayersSwitch = findViewById(R.id.night_layers);
        nightLayersSwitch.setChecked(data.useDarkLayers);

        updateIntensity();
        // From here on, user changes reach the presenter.
        isUpdating = false;
    }

    private void dispatchUpdate() {
        if (isUpdating) { return; }
        // Sends the full settings object each time, not just the field that changed.
        presenter.dispatchAction("settings:update/map", new Gson().toJson(data), 0);
    }

    private void updateIntensity() {
        utmSlider.setEnabled(data.showGrid);
        // Integer division: an odd intensity such as 51 gives progress 25; if that differs from
        // the current progress, the slider listener fires and stores 50, so the label then shows
        // 50.
        utmSlider.setProgress(data.gridIntensity / 2);
        utmValue.setEnabled(data.showGrid);
        utmValue.setText(""+data.gridIntensity);
    }

    private void setupSwitch(int switchId, Consumer<Boolean> updateSettings) {
        Switch sw = findViewById(switchId);
        sw.setOnCheckedChangeListener((compoundButton, newValue) -> {
            // RxJava's Consumer.accept may throw a checked Exception; it is printed and ignored so
            // the view refresh and dispatch still run.
            try { updateSettings.accept(newValue); } catch (Exception e) { e.printStackTrace(); }
            // Refreshes the slider after every switch, since show_grid decides whether it is
            // enabled.
            updateIntensity();
            dispatchUpdate();
        });
    }

    private void setupSpinner(int viewId, String[][] list, int selected, Consumer<Integer> handler) {
        ArrayAdapter<?> adapter = new ArrayAdapter<>(this, R.layout.item_right_aligned, android.R.id.text1, ArrayAdapterUtils.extractText(list));
        Spinner spinner = findViewById(viewId);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        spinner.setGravity(Gravity.END);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        // The tag holds the last accepted position; if setSelection leads onItemSelected to report
        // this same position, the equal tag makes the listener skip it.
        spinner.setTag(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // A position already set from code is not a user change.
                if (Integer.valueOf(position).equals(adapterView.getTag())) { return; }
                // Recording the position first means a repeat report of the same position is
                // skipped.
                adapterView.setTag(position);
                try { handler.accept(position); } catch (Exception e) { e.printStackTrace(); }
                dispatchUpdate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setSpinnerSelection(int viewId, int position) {
        Spinner spinner = findViewById(viewId);
        // The tag is set before the selection so the callback that follows sees a matching
        // position and neither calls the handler nor dispatches.
        spinner.setTag(position);
        spinner.setSelection(position);
    }

    @Override
    protected MapSettingsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        // The presenter is built with the Android main-thread scheduler and this activity as its
        // view.
        return MapSettingsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public void update(MapSettingsData data) {
        // Setting switches and spinners below fires their listeners; the flag keeps those from
        // dispatching the incoming state back.
        isUpdating = true;

        // Replaced before the controls change, so the listener writes land in the new object with
        // the values it already holds.
        this.data = data;
        ((Switch)findViewById(R.id.night_layers)).setChecked(data.useDarkLayers);
        ((Switch)findViewById(R.id.show_labels)).setChecked(data.showLabels);
        ((Switch)findViewById(R.id.show_scalebar)).setChecked(data.showScaleBar);
        ((Switch)findViewById(R.id.show_grid)).setChecked(data.showGrid);
        // Runs after show_grid is set so the slider's enabled state follows the new value.
        updateIntensity();

        setSpinnerSelection(R.id.datum, data.datum);
        setSpinnerSelection(R.id.units, data.units);
        setSpinnerSelection(R.id.coordinates, data.primaryCoordinates);
        setSpinnerSelection(R.id.coordinates_2nd, data.secondaryCoordinates);
        ((Switch)findViewById(R.id.show_coordinates)).setChecked(data.showCoordinates);

        ((Switch)findViewById(R.id.show_heading)).setChecked(data.showHeading);
        // The night mode spinner is not touched here; it is driven only by SharedPreferences.
        setSpinnerSelection(R.id.north_reference, data.northReference);

        // Cleared only after every control reflects the new data.
        isUpdating = false;
    }

}
