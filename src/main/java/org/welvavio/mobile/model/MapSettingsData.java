/*
 * Default map display settings. The int fields hold zero-based positions into the {stored key,
 * label} tables in selectOptions, which DropdownUtility can turn into keys.
 */
package org.welvavio.mobile.model;

import java.util.HashMap;

public class MapSettingsData {

    // Labels
    public boolean showLabels = true;

    // Scale Bar
    public boolean showScaleBar = true;

    // Grid
    public boolean showGrid = false;
    public int gridIntensity = 75;

    // Visibility Settings
    public int visibilityMode = 0;

    // Coordinate units
    public int datum = 0;
    /**
     * Index 0 maps to the units key mixed.
     */
    public int units = 0;

    /**
     * Position 2 in the coordinates table is DD, shown as Degrees; secondaryCoordinates 0 is UTM.
     */
    public int primaryCoordinates = 2;
    public int secondaryCoordinates = 0;
    public boolean showCoordinates = false;

    public boolean showHeading = false;
    /**
     * 0 is the true_n row of northReference.
     */
    public int northReference = 0;

    public boolean useDarkLayers = true;

    /**
     * Built per instance in the constructor, so editing one instance's tables does not affect
     * another.
     */
    public HashMap<String, String[][]> selectOptions = new HashMap<>();
    public MapSettingsData(){
        selectOptions.put("visibility", new String[][] {{"folder", "By Folder"}, {"item", "By Item"}});
        selectOptions.put("datum", new String[][] {{"WGS84", "WGS84"}, {"NAD27 CONUS", "NAD27"}});
        selectOptions.put("units", new String[][] {
                {"mixed", "Mixed"}, {"metric", "Metric"}, {"imperial", "Imperial"},
                {"imperial-nmi", "Nautical"}, {"imperial-feet", "Feet Only"}, {"imperial-acres", "Acres Only"}
        });
        selectOptions.put("coordinates", new String[][]{{"UTM", "UTM"}, {"USNG", "USNG"}, {"DD", "Degrees"}, {"DMH", "Deg Min"}, {"DMS", "Deg Min Sec"} });
        selectOptions.put("northReference", new String[][]{{"true_n", "True"}, {"magnetic", "Magnetic"}});
    }
}
