/*
 * Shows the settings screen and keeps it in sync with the presenter in both directions. The
 * presenter pushes a SettingsData through update, which fills the spinners, switches and labels.
 * User changes go back as presenter actions with a JSON payload of the form {"value": ...}. The
 * shared isUpdating flag makes the spinner listeners ignore selections that were set by code
 * rather than by the user.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ArrayAdapterUtils;
import org.welvavio.mobile.model.SettingsData;
import org.welvavio.mobile.presenter.SettingsPresenter;

public class SettingsActivity extends PresenterActivity<SettingsPresenter> implements SettingsPresenter.View {
    /**
     * Starts as a default instance so onCreate can read the spinner option lists before the
     * presenter has sent any data.
     */
    private SettingsData data = new SettingsData();
    /**
     * Starts true so the selection a spinner reports after its adapter is set in onCreate is not
     * sent as a user change; it stays true until the first update posts its reset.
     */
    private boolean isUpdating = true;

    public SettingsActivity() {
        super(R.layout.activity_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The option arrays are captured here once; later updates only move the selected index and
        // never replace these lists.
        setupSpinner(R.id.item_record_detail, data.selectOptions.get("recordDetail"), "settings:record_detail");
        ((Switch)findViewById(R.id.download_cellular)).setOnCheckedChangeListener((compoundButton, b) -> {
            HashMap<String, String> payload = new HashMap<>();
            // On means any network, off means Wi‑Fi only, so a checked switch sends
            // {"value":"any"}.
            payload.put("value", b ? "any" : "wifi");
            presenter.dispatchAction("settings:download_network", new Gson().toJson(payload), 0);
        });
        ((Switch)findViewById(R.id.crash_usage_reporting)).setOnCheckedChangeListener((compoundButton, b) -> {
            HashMap<String, String> payload = new HashMap<>();
            // Sends {"value":"on"} when checked and {"value":"off"} otherwise.
            payload.put("value", b ? "on" : "off");
            presenter.dispatchAction("settings:crash_usage_reporting", new Gson().toJson(payload), 0);
        });
        setupSpinner(R.id.item_cache_size, data.selectOptions.get("cacheSize"), "settings:cache_size");
        ((TextView)findViewById(R.id.version_text)).setText("0.8.0");
    }

    @Override
    protected SettingsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        // Presenter results are observed on the main thread, so update can touch views directly.
        return SettingsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public void update(SettingsData data) {
        // Setting selections from code lays the spinners out now and posts their onItemSelected;
        // the flag makes the spinner listeners ignore those echoes until a message posted after
        // them clears it.
        isUpdating = true;
        this.data = data;
        // Exactly one of these two views is visible, chosen by hasGps.
        findViewById(R.id.gps_not_found).setVisibility(data.hasGps ? View.GONE : View.VISIBLE );
        findViewById(R.id.gps_track_detail).setVisibility(data.hasGps ? View.VISIBLE : View.GONE);
        ((Spinner)findViewById(R.id.item_record_detail)).setSelection(data.recordDetail, false);
        ((Switch)findViewById(R.id.download_cellular)).setChecked(data.downloadNetwork != 0);
        ((Spinner)findViewById(R.id.item_cache_size)).setSelection(data.cacheSize, false);
        ((TextView)findViewById(R.id.clear_cache_secondary)).setText(String.format("Current size: %.1fMB, %d tiles", data.tileSize, data.tileCount));
        ((Switch)findViewById(R.id.crash_usage_reporting)).setChecked(data.crashAndUsageReporting != 0);
        findViewById(R.id.item_cache_size).post(() -> isUpdating = false);
    }

    /**
     * Chooses the action by the clicked view's id; any other id does nothing.
     */
    public void onButtonClick(View view) {
        if (view.getId() == R.id.clear_cache) {
            // The clear action is handed to showConfirm with its prompt instead of being
            // dispatched here.
            this.showConfirm("Clear tile cache?", "tile_cache:clear", null);
        } else if (view.getId() == R.id.diagnostic_send) {
            presenter.dispatchAction("diag:report", null, 0);
        } else if (view.getId() == R.id.gps_diagnostics) {
            startActivity(new Intent(this, GpsDiagnosticActivity.class));
        }
    }

    /**
     * Each row of list holds the value to send in column 0; the adapter shows the text that
     * ArrayAdapterUtils.extractText takes from the rows.
     */
    private void setupSpinner(int viewId, String[][] list, String selectedAction) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_right_aligned, android.R.id.text1, ArrayAdapterUtils.extractText(list));
        Spinner spinner = findViewById(viewId);
        spinner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        spinner.setGravity(Gravity.END);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdating) { return; }
                // The selected position indexes the same rows the adapter was built from, so
                // position 2 sends list[2][0] under selectedAction.
                String value = list[parent.getSelectedItemPosition()][0];
                HashMap<String, String> payload = new HashMap<>();
                payload.put("value", value);
                presenter.dispatchAction(selectedAction, new Gson().toJson(payload), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
