package org.welvavio.mobile;

import java.util.HashMap;
import java.util.Map;

import org.welvavio.base.util.EventDispatcher;
import org.welvavio.common.events.SettingsChangedEvent;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * App settings kept in the DAO settings (applocal), one key per value. load() reads them once at
 * boot and the getters answer from memory. A setter given a value that differs from the current
 * one stores it and posts a SettingsChangedEvent through the dispatcher; null or an unchanged
 * value does nothing.
 */
public class MobileSettingsProvider {

    public interface ITileCache {
        int getMaxTileCount();

        void setMaxTileCount(int maxTileCount);
    }

    /**
     * recordingLevel is low, medium, high or highest; showHeading is "line" or "arrow";
     * northReference is "true_n" or "magnetic".
     */
    public class Location {
        public String getRecordingLevel() { return get(RECORDING_LEVEL); }

        public void setRecordingLevel(String level) { set(RECORDING_LEVEL, level); }

        public String getShowHeading() { return get(SHOW_HEADING); }

        public void setShowHeading(String showHeading) { set(SHOW_HEADING, showHeading); }

        public String getNorthReference() { return get(NORTH_REFERENCE); }

        public void setNorthReference(String northReference) { set(NORTH_REFERENCE, northReference); }
    }

    /**
     * allowedNetworks is "wifi" (downloads on Wi-Fi only) or "any".
     */
    public class Offline {
        public String getAllowedNetworks() { return get(ALLOWED_NETWORKS); }

        public void setAllowedNetworks(String allowedNetworks) { set(ALLOWED_NETWORKS, allowedNetworks); }
    }

    /**
     * "on" or "off". The live value is the metrics collection flag, which other screens also
     * switch; the stored value is applied to it again at load.
     */
    public class Privacy {
        public String getCrashAndUsageReportingAllowed() {
            return metrics.isCollectionEnabled() ? "on" : "off";
        }

        public void setCrashAndUsageReportingAllowed(String allowed) {
            if (allowed == null) return;
            boolean enabled = "on".equalsIgnoreCase(allowed);
            if (enabled == metrics.isCollectionEnabled()) return;
            metrics.setCollectionEnabled(enabled);
            dao.putSetting(CRASH_USAGE_REPORTING, enabled ? "on" : "off");
            postChanged();
        }
    }

    private static final String DISPLAY = "display_settings";
    private static final String RECORDING_LEVEL = "recording_level";
    private static final String SHOW_HEADING = "show_heading";
    private static final String NORTH_REFERENCE = "north_reference";
    private static final String ALLOWED_NETWORKS = "allowed_networks";
    private static final String MAX_TILE_COUNT = "max_tile_count";
    private static final String CRASH_USAGE_REPORTING = "crash_usage_reporting";

    private final SQLiteDAO dao;
    private final MetricReporting metrics;
    private final Map<String, String> values = new HashMap<>();
    private volatile EventDispatcher dispatcher;

    private final Location location = new Location();
    private final Offline offline = new Offline();
    private final Privacy privacy = new Privacy();
    private final ITileCache tileCache = new ITileCache() {
        @Override
        public int getMaxTileCount() {
            return Integer.parseInt(get(MAX_TILE_COUNT));
        }

        @Override
        public void setMaxTileCount(int maxTileCount) {
            set(MAX_TILE_COUNT, Integer.toString(maxTileCount));
        }
    };

    public MobileSettingsProvider(SQLiteDAO dao, MetricReporting metrics) {
        this.dao = dao;
        this.metrics = metrics;
        // Defaults until load() finds a stored value; they match the first-run choices of the
        // settings screens.
        values.put(DISPLAY, "{}");
        values.put(RECORDING_LEVEL, "high");
        values.put(SHOW_HEADING, "arrow");
        values.put(NORTH_REFERENCE, "true_n");
        values.put(ALLOWED_NETWORKS, "wifi");
        values.put(MAX_TILE_COUNT, "25000");
    }

    /**
     * Reads every stored value over its default, and applies a stored reporting choice to the
     * metrics collection flag. Posts no event.
     */
    public synchronized void load() {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String stored = dao.getSetting(entry.getKey());
            if (stored != null) entry.setValue(stored);
        }
        String reporting = dao.getSetting(CRASH_USAGE_REPORTING);
        if (reporting != null) metrics.setCollectionEnabled("on".equalsIgnoreCase(reporting));
    }

    public void setDispatcher(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * The display settings as JSON object text (darklayers, maplabel, utmgrid, units, ...).
     */
    public String getDisplay() {
        return get(DISPLAY);
    }

    public void setDisplay(String display) {
        set(DISPLAY, display);
    }

    public Location getLocation() {
        return location;
    }

    public Offline getOffline() {
        return offline;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public ITileCache getTileCache() {
        return tileCache;
    }

    private synchronized String get(String key) {
        return values.get(key);
    }

    private void set(String key, String value) {
        synchronized (this) {
            if (value == null || value.equals(values.get(key))) return;
            dao.putSetting(key, value);
            values.put(key, value);
        }
        postChanged();
    }

    private void postChanged() {
        EventDispatcher target = dispatcher;
        if (target != null) target.postEvent(new SettingsChangedEvent());
    }
}
