/*
 * Fixed registry that maps subscription plan identifiers to a display name and a feature group id.
 * A static initializer fills it once. Callers look plans up either with a fallback to the FREE
 * entry or without one, which returns null. Many plan ids share one feature group: for example,
 * TEAM_LARGE, TEAM_LARGE_DISCOUNTED and LEGACY_TEAM_3 all map to "team-large". Code that needs to
 * know what a plan allows should therefore compare the feature group id, not the plan id.
 */
package org.welvavio.common.model;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionInfo {
    /**
     * Key of the fallback entry used by getSubscriptionInfo.
     */
    public static final String FREE = "free";

    /**
     * SPONSORED is registered with the "desktop" feature group.
     */
    public static final String SPONSORED = "sponsored";
    public static final String MOBILE = "mobile";
    public static final String BASIC = "basic";
    /**
     * PRO maps to feature group "legacy-pro", while PRO_21 maps to "pro".
     */
    public static final String PRO = "pro";

    public static final String PRO_FIRST_RESPONDER = "pro-first-responder";
    public static final String SAR_1 = "sar-1";
    public static final String SAR = "sar";

    public static final String GUIDE_FREE = "guide-free";
    public static final String GUIDE_FULL = "guide-full";

    public static final String TEAM_SMALL_YEARLY = "team-small-yearly";
    public static final String TEAM_MEDIUM_YEARLY = "team-medium-yearly";
    public static final String TEAM_MEDIUM_YEARLY_DISCOUNTED = "team-medium-yearly-discounted";
    /**
     * The constant's value is "team-1" even though the constant is named TEAM_LARGE.
     */
    public static final String TEAM_LARGE = "team-1";
    public static final String TEAM_LARGE_DISCOUNTED = "team-2";
    public static final String LEGACY_TEAM_3 = "team-3";
    public static final String TEAM_XL_YEARLY = "team-xl-yearly";
    public static final String TEAM_XL_YEARLY_DISCOUNTED = "team-xl-yearly-discounted";

    public static final String PRO_21 = "pro-21";
    public static final String PRO_1 = "pro-1";
    public static final String TEAM_200_YEARLY = "team-200-yearly";
    public static final String TEAM_200_YEARLY_DISCOUNTED = "team-200-yearly-discounted";
    public static final String TEAM_500_YEARLY = "team-500-yearly";
    public static final String TEAM_500_YEARLY_DISCOUNTED = "team-500-yearly-discounted";

    public static final String FIRST_RESPONDER_PRO_21 = "fr-pro-21";
    public static final String FIRST_RESPONDER_DESKTOP_21 = "fr-desktop-21";

    public static final String TEAM_ENTERPRISE_YEARLY = "team-enterprise-yearly";
    public static final String TEAM_ENTERPRISE_SMALL_YEARLY = "team-enterprise-small-yearly";
    public static final String TEAM_ENTERPRISE_MEDIUM_YEARLY = "team-enterprise-medium-yearly";
    public static final String TEAM_ENTERPRISE_LARGE_YEARLY = "team-enterprise-large-yearly";

    /**
     * Only the static block writes to this map, and nothing removes entries, so its contents are
     * fixed once the class has loaded.
     */
    private static Map<String, SubscriptionInfo> subscriptionTypes = new HashMap<String, SubscriptionInfo>();

    static {
        subscriptionTypes.put(FREE, new SubscriptionInfo("Free", FREE));

        subscriptionTypes.put(BASIC, new SubscriptionInfo("Legacy Basic", BASIC));
        // The legacy plan keeps its own "legacy-pro" group, separate from the newer "pro".
        subscriptionTypes.put(PRO, new SubscriptionInfo("Legacy Pro", "legacy-pro"));

        subscriptionTypes.put(MOBILE, new SubscriptionInfo("Mobile", MOBILE));

        subscriptionTypes.put(PRO_21, new SubscriptionInfo("Pro", "pro"));
        subscriptionTypes.put(PRO_1, new SubscriptionInfo("Desktop", "desktop"));

        subscriptionTypes.put(SPONSORED, new SubscriptionInfo("Sponsored", "desktop"));

        // Both guide plans share the display name "Guide" but map to different feature groups,
        // "pro" and "desktop".
        subscriptionTypes.put(GUIDE_FREE, new SubscriptionInfo("Guide", "pro"));
        subscriptionTypes.put(GUIDE_FULL, new SubscriptionInfo("Guide", "desktop"));

        subscriptionTypes.put(SAR, new SubscriptionInfo("First Responder", "sar"));

        subscriptionTypes.put(PRO_FIRST_RESPONDER, new SubscriptionInfo("Legacy First Responder Pro", "legacy-pro"));
        subscriptionTypes.put(SAR_1, new SubscriptionInfo("Legacy First Responder Desktop", "desktop"));

        subscriptionTypes.put(FIRST_RESPONDER_PRO_21, new SubscriptionInfo("First Responder Pro", "pro"));
        subscriptionTypes.put(FIRST_RESPONDER_DESKTOP_21, new SubscriptionInfo("First Responder Desktop", "desktop"));


        subscriptionTypes.put(TEAM_SMALL_YEARLY, new SubscriptionInfo("Small Team", "team-small"));
        subscriptionTypes.put(TEAM_MEDIUM_YEARLY, new SubscriptionInfo("Medium Team", "team-medium"));
        subscriptionTypes.put(TEAM_MEDIUM_YEARLY_DISCOUNTED, new SubscriptionInfo("Medium Team (Discounted)", "team-medium"));
        subscriptionTypes.put(TEAM_LARGE, new SubscriptionInfo("Large Team", "team-large"));
        subscriptionTypes.put(TEAM_LARGE_DISCOUNTED, new SubscriptionInfo("Large Team (Discounted)", "team-large"));
        // LEGACY_TEAM_3 copies TEAM_LARGE's name and group, so both look the same to callers.
        subscriptionTypes.put(LEGACY_TEAM_3, new SubscriptionInfo("Large Team", "team-large"));

        subscriptionTypes.put(TEAM_XL_YEARLY, new SubscriptionInfo("XL Team", "team-xl"));
        subscriptionTypes.put(TEAM_XL_YEARLY_DISCOUNTED, new SubscriptionInfo("XL Team (Discounted)", "team-xl"));

        subscriptionTypes.put(TEAM_200_YEARLY, new SubscriptionInfo("Team 200", "team-200"));
        subscriptionTypes.put(TEAM_200_YEARLY_DISCOUNTED, new SubscriptionInfo("Team 200 (Discounted)", "team-200"));

        subscriptionTypes.put(TEAM_500_YEARLY, new SubscriptionInfo("Team 500", "team-500"));
        subscriptionTypes.put(TEAM_500_YEARLY_DISCOUNTED, new SubscriptionInfo("Team 500 (Discounted)", "team-500"));

        // All four enterprise plans map to "team-enterprise" and differ only in name.
        subscriptionTypes.put(TEAM_ENTERPRISE_YEARLY, new SubscriptionInfo("Enterprise Team", "team-enterprise"));
        subscriptionTypes.put(TEAM_ENTERPRISE_SMALL_YEARLY, new SubscriptionInfo("Enterprise Small Team", "team-enterprise"));
        subscriptionTypes.put(TEAM_ENTERPRISE_MEDIUM_YEARLY, new SubscriptionInfo("Enterprise Medium Team", "team-enterprise"));
        subscriptionTypes.put(TEAM_ENTERPRISE_LARGE_YEARLY, new SubscriptionInfo("Enterprise Large Team", "team-enterprise"));
    }

    /**
     * Unknown ids, and null since no null key is stored, fall back to the Free entry. For example,
     * "team-2" gives "Large Team (Discounted)" with "team-large", and "xyz" gives "Free" with
     * "free".
     */
    public static SubscriptionInfo getSubscriptionInfo(String s) {
        SubscriptionInfo t = subscriptionTypes.get(s);
        if (t == null) t = subscriptionTypes.get(FREE);
        return t;
    }

    /**
     * Returns null for unknown ids, so callers can tell an unregistered plan apart from a free
     * one.
     */
    public static SubscriptionInfo getSubscriptionInfoWithoutFallback(String s) {
        return subscriptionTypes.get(s);
    }


    private final String name;
    private final String featureGroupId;

    /**
     * Instances built here are not added to the registry.
     */
    public SubscriptionInfo(String name, String featureGroupId) {
        this.name = name;
        this.featureGroupId = featureGroupId;
    }

    public String getName() {
        return name;
    }

    public String getFeatureGroupId() {
        return featureGroupId;
    }
}
