/*
 * Edits map display settings, stored as one JSON string in the settings provider, together with
 * location settings. On "resume" getViewModel reads the stored JSON into a MapSettingsData with
 * defaults and pushes it to the view. The view sends each edit as a full MAP_SETTINGS_UPDATE
 * object that replaces pendingSettings, and on "finish" applySettings writes it back before the
 * base class handles the finish.
 */
package org.welvavio.mobile.presenter;

import com.google.gson.Gson;

import io.reactivex.Scheduler;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.model.MapSettingsData;

public class MapSettingsPresenter extends BasePresenter<MapSettingsPresenter.View> {
    private final MobileSettingsProvider settingsProvider;
    /**
     * Null until "resume" or an update arrives; while it stays null, "finish" saves nothing.
     */
    private MapSettingsData pendingSettings;

    private MapSettingsPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
        settingsProvider = app.getComponents().get(MobileSettingsProvider.class);
    }

    @Override
    public void dispatchAction(String action, String payloadJson, int actionId) {
        log.i("dispatchAction " + action + ": " + payloadJson);
        switch (action) {
            case "resume":
                // Seeding from the stored values means a finish without edits rewrites the same
                // settings.
                pendingSettings = getViewModel();
                view.update(pendingSettings);
                break;
            case MapSettingsPresenter.Actions.MAP_SETTINGS_UPDATE:
                // The whole object is replaced, so the view must send every field, not just the
                // changed one.
                pendingSettings = new Gson().fromJson(payloadJson, MapSettingsData.class);
                break;
            case "finish":
                if (pendingSettings != null) {
                    applySettings();
                }
                super.dispatchAction("finish", payloadJson, actionId);
                break;
            default:
                super.dispatchAction(action, payloadJson, actionId);
        }
    }

    private MapSettingsData getViewModel() {
        MapSettingsData viewData = new MapSettingsData();
        IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());
        MobileSettingsProvider.Location locationData = settingsProvider.getLocation();

        viewData.useDarkLayers = data.getBoolean("darklayers", true);
        // Labels count as shown unless stored as "hidden"; a missing key falls back to "backlit"
        // and so shows them.
        viewData.showLabels = !data.getString("maplabel", "backlit").equals("hidden");
        viewData.showScaleBar = data.getBoolean("scalebar", true);

        IJSONObject utmSettings = data.getJSONObject("utmgrid");
        if (utmSettings == null) {
            utmSettings = RuntimeProperties.getJSONProvider().getJSONObject();
        }
        viewData.showGrid = utmSettings.getBoolean("show", false);
        // The stored grid intensity is a fraction turned into a percent, e.g. the default 0.8
        // becomes 80.
        viewData.gridIntensity = (int) (utmSettings.getFloat("major", 0.8f) * 100f);

        // Stored values become dropdown selections through the option lists that MapSettingsData
        // itself holds; the string defaults apply when a key is missing.
        viewData.visibilityMode = DropdownUtility.getSelectedOption(viewData.selectOptions.get("visibility"), data.getString("visibility", "folder"), 0);
        viewData.datum = DropdownUtility.getSelectedOption(viewData.selectOptions.get("datum"), data.getString("datum", "WGS84"), 0);
        viewData.units = DropdownUtility.getSelectedOption(viewData.selectOptions.get("units"), data.getString("units", "mixed"), 0);

        IJSONArray coordinateSettings = data.getJSONArray("coordinates");
        if (coordinateSettings == null) {
            coordinateSettings = RuntimeProperties.getJSONProvider().getJSONArray();
        }
        // Index 0 holds the primary format and index 1 the secondary; a missing array is treated
        // as empty, so DD and UTM apply.
        viewData.primaryCoordinates = DropdownUtility.getSelectedOption(viewData.selectOptions.get("coordinates"), coordinateSettings.getString(0, "DD"), 0);
        viewData.secondaryCoordinates = DropdownUtility.getSelectedOption(viewData.selectOptions.get("coordinates"), coordinateSettings.getString(1, "UTM"), 0);

        // Position 2 means coordinates are shown, and a missing key defaults to 2; applySettings
        // writes 2 or 0.
        viewData.showCoordinates = data.getInteger("position", 2) == 2;
        // Only "line" counts as showing heading; applySettings writes "arrow" for false.
        viewData.showHeading = "line".equals(locationData.getShowHeading());
        viewData.northReference = DropdownUtility.getSelectedOption(viewData.selectOptions.get("northReference"), locationData.getNorthReference(), 0);
        return viewData;
    }

    private void applySettings() {
        // Starting from the current stored JSON keeps any keys this screen does not edit.
        IJSONObject newSettings = RuntimeProperties.getJSONProvider().getJSONObject(settingsProvider.getDisplay());

        newSettings.put("darklayers", pendingSettings.useDarkLayers);
        newSettings.put("maplabel", pendingSettings.showLabels ? "backlit" : "hidden");
        newSettings.put("scalebar", pendingSettings.showScaleBar);

        IJSONObject utmSettings = newSettings.getJSONObject("utmgrid");
        if (utmSettings == null) {
            utmSettings = RuntimeProperties.getJSONProvider().getJSONObject();
        }
        utmSettings.put("show", pendingSettings.showGrid);
        // The percent goes back to a fraction, e.g. 80 becomes 0.8; putting utmSettings back is
        // needed when it was newly created above.
        utmSettings.put("major", ((float) pendingSettings.gridIntensity) / 100d);
        newSettings.put("utmgrid", utmSettings);


        newSettings.put("visibility", DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("visibility"), pendingSettings.visibilityMode, 0));
        newSettings.put("datum", DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("datum"), pendingSettings.datum, 0));
        newSettings.put("units", DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("units"), pendingSettings.units, 0));

        // A new array replaces the stored coordinates, primary first and secondary second,
        // matching the indexes getViewModel reads.
        IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
        coordinates.add(DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("coordinates"), pendingSettings.primaryCoordinates, 2));
        coordinates.add(DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("coordinates"), pendingSettings.secondaryCoordinates, 0));
        newSettings.put("coordinates", coordinates);
        newSettings.put("position", pendingSettings.showCoordinates ? 2 : 0);

        String updated = newSettings.toString();
        // Heading and north reference are not part of this string; they go through the Location
        // object below.
        settingsProvider.setDisplay(updated);

        MobileSettingsProvider.Location locationData = settingsProvider.getLocation();
        locationData.setShowHeading(pendingSettings.showHeading ? "line" : "arrow");
        locationData.setNorthReference(DropdownUtility.getOptionValue(pendingSettings.selectOptions.get("northReference"), pendingSettings.northReference, 0));
    }

    public static MapSettingsPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        return new MapSettingsPresenter(app, view, mainThread, logFactory.getLogger("MapSettingsP"));
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String MAP_SETTINGS_UPDATE = "settings:update/map";
    }

    public interface View extends BaseView {
        void update(MapSettingsData viewData);
    }
}
