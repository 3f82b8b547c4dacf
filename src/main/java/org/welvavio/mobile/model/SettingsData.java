package org.welvavio.mobile.model;

import java.util.HashMap;

public class SettingsData {
    /* This is the data that is stored in the settings dialog.
     * It is zero-indexed ints to match a native Android Spinner type */
    public boolean hasGps = false;
    public int recordDetail = 2; // 0: low, 1: medium, 2: high, 3: highest
    public int downloadNetwork = 0; // 0: wifi only, 1: any
    /**
     * With the options below, 4 is the last row, {"25000", "25,000 tiles"}.
     */
    public int cacheSize = 4; // indexes the list of cache size options below
    public int tileCount = 0;
    public double tileSize = 0;
    /**
     * 1 selects row {"on", "On"}.
     */
    public int crashAndUsageReporting = 1;

    /* Keys for the select options below */
    public static final String CACHE_SIZE = "cacheSize";
    public static final String DOWNLOAD_NETWORKS = "downloadNetworks";
    public static final String RECORD_DETAIL = "recordDetail";
    public static final String CRASH_USAGE_REPORTING = "crashAndUsageReporting";
    public HashMap<String, String[][]> selectOptions = new HashMap<>();
    /**
     * Column 0 is the stored value and column 1 the label. Row order has to match the int fields
     * above, since those fields are positions.
     */
    public SettingsData(){
        selectOptions.put(CACHE_SIZE, new String[][] {{"500", "500 tiles"}, {"1000", "1,000 tiles"}, {"5000", "5,000 tiles"}, {"10000", "10,000 tiles"}, {"25000", "25,000 tiles"}});
        selectOptions.put(DOWNLOAD_NETWORKS, new String[][] { {"wifi", "Wi-Fi only"}, {"any", "Wi-Fi or Cellular"}});
        selectOptions.put(RECORD_DETAIL, new String[][] {{"low", "Low"}, {"medium", "Medium"}, {"high", "High"}, {"highest", "Highest"}});
        selectOptions.put(CRASH_USAGE_REPORTING, new String[][] {{"off", "Off"}, {"on", "On"}});
    }
}
