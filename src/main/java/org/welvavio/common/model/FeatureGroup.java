/*
 * Defines the fixed set of subscription feature groups, each a bundle of limits and flags keyed by
 * a string id. The groups are built once in a static block and looked up with get. Each group
 * after FREE is cloned from an earlier one and then changed, so it inherits every setting that is
 * not reassigned. A group can be turned into JSON properties, and max picks the higher of two ids
 * by their place in a fixed ranking.
 */
package org.welvavio.common.model;

import java.util.HashMap;
import java.util.Map;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a group of features
 */
public class FeatureGroup {

    public static final String FREE = "free";
    public static final String MOBILE = "mobile";
    public static final String LEGACY_PRO = "legacy-pro";
    public static final String DESKTOP = "desktop";
    public static final String BASIC = "basic";
    public static final String PRO = "pro";
    public static final String TEAM_200 = "team-200";
    public static final String TEAM_500 = "team-500";
    public static final String TEAM_ENTERPRISE = "team-enterprise";
    public static final String TEAM_XL = "team-xl";
    public static final String TEAM_LARGE = "team-large";
    public static final String TEAM_MEDIUM = "team-medium";
    public static final String TEAM_SMALL = "team-small";
    public static final String BASIC_FIRST_RESPONDER = "sar";

    public static final int OFFLINE_TILE_TIER_NONE = 0;
    public static final int OFFLINE_TILE_TIER_MAPBUILDER_ONLY = 1;
    public static final int OFFLINE_TILE_TIER_LEGACY_BASIC = 2;
    public static final int OFFLINE_TILE_TIER_STANDARD = 3;
    public static final int OFFLINE_TILE_TIER_PREMIUM = 4;

    /**
     * Ranking used only by max, lowest first, and it follows a different order from the one the
     * static block builds the groups in.
     */
    private static final String ordered[] = { FREE, BASIC, MOBILE, BASIC_FIRST_RESPONDER, PRO, LEGACY_PRO, DESKTOP, TEAM_SMALL, TEAM_MEDIUM, TEAM_LARGE, TEAM_XL, TEAM_200, TEAM_500, TEAM_ENTERPRISE };
    /**
     * Holds one shared instance per id, and get hands out these same objects, not copies.
     */
    private static Map<String, FeatureGroup> types = new HashMap<String, FeatureGroup>();
    static {
        FeatureGroup fg = new FeatureGroup();
        fg.id = FREE;
        types.put(FREE, fg);

        // Each clone needs its parent to be in the map already, so the build order matters: get on
        // a missing id returns null and clone would then fail.
        fg = types.get(FREE).clone();
        fg.id = BASIC;

        fg.maxPDFSize = 19;
        fg.retainPDFs = true;
        fg.privateMaps = true;
        fg.layerExports = true;
        fg.superOverlay = true;
        fg.staticContent = true;
        fg.offlineLayersTier = OFFLINE_TILE_TIER_LEGACY_BASIC;
        fg.offlineQuota = new Long[]{ 21474836480L, 32212254720L, 32212254720L };
        types.put(fg.id, fg);

        fg = types.get(FREE).clone();
        fg.id = MOBILE;
        fg.privateMaps = true;
        fg.offlineLayersTier = OFFLINE_TILE_TIER_STANDARD;
        fg.staticContent = true;
        fg.offlineQuota = new Long[] { 32212254720L, 85899345920L, 85899345920L };
        types.put(fg.id, fg);

        // PRO starts from MOBILE, not FREE, so it keeps privateMaps, staticContent and MOBILE's
        // quota array.
        fg = types.get(MOBILE).clone();
        fg.id = PRO;
        fg.maxPDFSize = 48;
        fg.retainPDFs = true;
        fg.layerExports = true;
        fg.superOverlay = true;
        fg.offlineLayersTier = OFFLINE_TILE_TIER_PREMIUM;
        fg.pro = true;
        fg.icons = true;
        types.put(PRO, fg);

        fg = types.get(PRO).clone();
        fg.id = LEGACY_PRO;
        fg.gis = true;
        types.put(fg.id, fg);

        fg = types.get(PRO).clone();
        fg.id = DESKTOP;
        fg.maxPDFSize = 200;
        fg.gis = true;
        fg.desktopApp = true;
        fg.offlineQuota = new Long[]{ 214748364800L, 322122547200L, 322122547200L };
        types.put(fg.id, fg);

        fg = types.get(FREE).clone();
        fg.id = BASIC_FIRST_RESPONDER;
        fg.privateMaps = true;
        fg.maxPDFSize = 48;
        fg.retainPDFs = true;
        fg.privateMaps = true;
        fg.layerExports = true;
        fg.superOverlay = true;
        fg.staticContent = true;
        fg.icons = true;
        fg.pro = true;
        fg.offlineLayersTier = OFFLINE_TILE_TIER_MAPBUILDER_ONLY;
        fg.offlineQuota = new Long[]{ 21474836480L, 32212254720L, 32212254720L };
        types.put(fg.id, fg);

        // Team groups start from DESKTOP. For example, TEAM_MEDIUM is cloned from TEAM_SMALL and
        // ends with maxPDFSize 200, gis and desktopApp from DESKTOP, pro and icons from PRO, and
        // events and smsLocators from TEAM_SMALL. It also has its own maxTeamSize of 25 and
        // TEAM_SMALL's quota array.
        fg = types.get(DESKTOP).clone();
        fg.id = TEAM_SMALL;
        fg.maxTeamSize = 5;
        fg.offlineQuota = new Long[]{ 214748364800L, 536870912000L, 2147483648000L };
        fg.events = true;
        fg.smsLocators = true;
        types.put(fg.id, fg);

        fg = types.get(TEAM_SMALL).clone();
        fg.id = TEAM_MEDIUM;
        fg.maxTeamSize = 25;
        types.put(fg.id, fg);

        fg = types.get(TEAM_SMALL).clone();
        fg.id = TEAM_LARGE;
        fg.maxTeamSize = 100;
        fg.offlineQuota = new Long[]{ 322122547200L, 805306368000L, 2147483648000L };
        types.put(fg.id, fg);
        types.put(TEAM_LARGE, fg);

        fg = types.get(TEAM_SMALL).clone();
        fg.id = TEAM_XL;
        fg.maxTeamSize = 150;
        fg.offlineQuota = new Long[]{ 322122547200L, 805306368000L, 2147483648000L };
        types.put(fg.id, fg);

        // TEAM_200 keeps TEAM_XL's quota array, while TEAM_500 replaces it.
        fg = types.get(TEAM_XL).clone();
        fg.id = TEAM_200;
        fg.maxTeamSize = 200;
        types.put(fg.id, fg);

        fg = types.get(TEAM_XL).clone();
        fg.id = TEAM_500;
        fg.maxTeamSize = 500;
        fg.offlineQuota = new Long[]{ 536870912000L, 1073741824000L, 5368709120000L };
        types.put(fg.id, fg);

        // TEAM_ENTERPRISE branches from TEAM_SMALL, so it keeps the small-team quota while adding
        // subteams.
        fg = types.get(TEAM_SMALL).clone();
        fg.id = TEAM_ENTERPRISE;
        fg.maxTeamSize = 10000;
        fg.subteams = true;
        types.put(fg.id, fg);
    }
    /**
     * Returns null for any id that is not built above.
     */
    public static FeatureGroup get(String id) {
        return types.get(id);
    }

    public enum API_FEATURE { SUPEROVERLAY, WMS }

    private String id;
    private int maxPDFSize;
    private boolean retainPDFs;
    private boolean privateMaps;
    private boolean layerExports;
    private int maxTeamSize;
    private boolean superOverlay;
    private boolean gis;
    private boolean pro;
    private boolean staticContent;
    private boolean icons;
    private boolean desktopApp;
    private int offlineLayersTier;
    /**
     * Holds three limits per group, or null for none. isOfflineData reports whether it is set, and
     * getLimits returns it.
     */
    private Long[] offlineQuota;
    private boolean events;
    private boolean subteams;
    private boolean smsLocators;

    /**
     * These defaults are exactly the FREE group, since FREE is stored without changes. For
     * example, FREE has maxPDFSize 12, maxTeamSize 1, no offline tier and no quota.
     */
    public FeatureGroup() {
        id = "";
        maxPDFSize = 12;
        retainPDFs = false;
        privateMaps = false;
        layerExports = false;
        maxTeamSize = 1;
        superOverlay = false;
        gis = false;
        pro = false;
        staticContent = false;
        icons = false;
        desktopApp = false;
        offlineLayersTier = OFFLINE_TILE_TIER_NONE;
        offlineQuota = null;
        events = false;
        subteams = false;
        smsLocators = false;
    }

    @Override
    public FeatureGroup clone() {
        FeatureGroup fg = new FeatureGroup();
        fg.id = id;
        fg.maxPDFSize = maxPDFSize;
        fg.retainPDFs = retainPDFs;
        fg.privateMaps = privateMaps;
        fg.layerExports = layerExports;
        fg.maxTeamSize = maxTeamSize;
        fg.superOverlay = superOverlay;
        fg.gis = gis;
        fg.pro = pro;
        fg.staticContent = staticContent;
        fg.icons = icons;
        fg.desktopApp = desktopApp;
        fg.offlineLayersTier = offlineLayersTier;
        fg.offlineQuota = offlineQuota;
        fg.events = events;
        fg.subteams = subteams;
        fg.smsLocators = smsLocators;
        return fg;
    }

    /**
     * @return a JSON object of this FeatureGroup
     */
    public IJSONObject toJSONProperties() {
        // Some keys differ from the field names: desktopApp goes out as "offlineApp" and
        // offlineLayersTier as "offlineTier". "offlineData" is derived from whether a quota
        // exists, and the quota values themselves are not written.
        IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
        properties.put("id", getId());
        properties.put("maxPDFSize", getMaxPDFSize());
        properties.put("retainPDFs", isRetainPDFs());
        properties.put("privateMaps", isPrivateMaps());
        properties.put("layerExports", isLayerExports());
        properties.put("maxTeamSize", getMaxTeamSize());
        properties.put("superOverlay", isSuperOverlay());
        properties.put("gis", isGis());
        properties.put("pro", isPro());
        properties.put("staticContent", isStaticContent());
        properties.put("icons", isIcons());
        properties.put("offlineApp", isDesktopApp());
        properties.put("offlineTier", getOfflineLayersTier());
        properties.put("offlineData", isOfflineData());
        properties.put("events", isEvents());
        properties.put("subTeams", isSubTeams());
        properties.put("smsLocators", isSmsLocators());
        return properties;
    }

    public String getId() {
        return id;
    }

    public int getMaxPDFSize() {
        return maxPDFSize;
    }

    public boolean isRetainPDFs() {
        return retainPDFs;
    }

    public boolean isPrivateMaps() {
        return privateMaps;
    }

    public boolean isLayerExports() {
        return layerExports;
    }

    public int getMaxTeamSize() {
        return maxTeamSize;
    }

    public boolean isSuperOverlay() {
        return superOverlay;
    }

    public boolean isGis() {
        return gis;
    }

    public boolean isPro() {
        return pro;
    }

    public boolean isStaticContent() {
        return staticContent;
    }

    public boolean isIcons() {
        return icons;
    }

    public boolean isDesktopApp() {
        return desktopApp;
    }

    public int getOfflineLayersTier() {
        return offlineLayersTier;
    }

    /**
     * True whenever a quota array was assigned, and FREE is the only group built without one.
     */
    public boolean isOfflineData() {
        return offlineQuota != null;
    }

    public boolean isEvents() {
        return events;
    }

    public boolean isSubTeams() {
        return subteams;
    }

    public boolean isSmsLocators() {
        return smsLocators;
    }

    public Long[] getLimits(int type) {
        // Only type 0 has limits, so any other type, or a group with no quota, gets a new array of
        // three zeros. For type 0 the group's own array is returned, not a copy.
        if(offlineQuota == null || type != 0)
            return new Long[] { 0L, 0L, 0L };
        return offlineQuota;
    }

    /**
     * Returns whichever id comes later in ordered: the first match found in the walk is the lower
     * id, so the other argument is returned. For example, max("free", "pro") meets "free" first
     * and returns "pro". If only one id is in the ranking, the other, unranked id is returned, and
     * if neither is ranked, p1 is returned.
     */
    static String max(String p1, String p2) {
        for(String ft : ordered) {
            if(ft.equals(p1))
                return p2;
            if(ft.equals(p2))
                return p1;
        }
        return p1;
    }
}
