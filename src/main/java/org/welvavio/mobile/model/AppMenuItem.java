/*
 * Describes one menu entry: an action name, optional icon, text and subtext, a payload held as
 * JSON text, an optional nested list that forms a submenu, and an enabled flag. An entry with a
 * null action acts as a separator. The static factories check their required arguments, throwing
 * IllegalArgumentException, and turn any payload object into JSON text once. menuFromData rebuilds
 * a whole list from such JSON with Gson.
 */
package org.welvavio.mobile.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class AppMenuItem {
    private final String action;
    private final String icon;
    private final String text;
    private final String subText;
    private final String payload;
    private final List<AppMenuItem> moreActions;
    private final boolean enabled;

    private AppMenuItem(String action, String icon, String text, String subText, String payload, List<AppMenuItem> actions,
                        boolean enabled) {
        this.action = action;
        this.icon = icon;
        this.text = text;
        this.subText = subText;
        this.payload = payload;
        this.moreActions = actions;
        this.enabled = enabled;
    }

    public String getAction() { return action; }
    public String getIcon() { return icon; }
    public String getText() { return text; }
    public String getSubText() { return subText; }
    public String getPayload() { return payload; }
    public List<AppMenuItem> getMoreActions() { return moreActions; }
    public boolean isEnabled() { return enabled; }

    /**
     * Any item with a null action counts as a separator, including one built by the enabled-flag
     * factory, which does not require an action.
     */
    public boolean isSeparator() {
        return action == null;
    }

    /**
     * JSON wrapper objects are written with their own toString and anything else goes through
     * Gson, so a String payload abc is stored as the quoted text "abc" and a null payload as the
     * text null.
     */
    private static String serialize(Object payload) {
        if(payload instanceof IJSONObject || payload instanceof IJSONArray) return payload.toString();
        return new Gson().toJson(payload);
    }

    public static AppMenuItem createMenuItem(String action, String text) {
        if(action == null || text == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, null, text, null, null, null, true);
    }

    public static AppMenuItem createMenuItem(String action, String text, Object payload) {
        if(action == null || text == null || payload == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, null, text, null, serialize(payload), null, true);
    }

    public static AppMenuItem createMenuItem(String action, String icon, String text, Object payload) {
        if(action == null || text == null || payload == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, icon, text, null, serialize(payload), null, true);
    }

    /**
     * Unlike the three- and four-argument forms, payload may be null here and in the subtext
     * variant; it is then stored as the string null.
     */
    public static AppMenuItem createMenuItem(String action, String icon, String text, Object payload, List<AppMenuItem> actions) {
        if(action == null || text == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, icon, text, null, serialize(payload), actions, true);
    }

    /**
     * Only text is required, and the payload is left null rather than serialized.
     */
    public static AppMenuItem createMenuItem(String action, String icon, String text, boolean enabled) {
        if(text == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, icon, text, null,null, null, enabled);
    }

    public static AppMenuItem createMenuItem(String action, String icon, String text, String subText, Object payload,
                                             List<AppMenuItem> actions) {
        if(action == null || text == null) throw new IllegalArgumentException();
        return new AppMenuItem(action, icon, text, subText, serialize(payload), actions, true);
    }

    public static AppMenuItem createSeparator(String title)  {
        if(title == null) throw new IllegalArgumentException();
        return new AppMenuItem(null, null, title, null, null, null, true);
    }

    /**
     * Gson sets the fields by reflection, so the factory checks are skipped, and nested
     * moreActions lists are parsed the same way; a null data string returns null.
     */
    public static List<AppMenuItem> menuFromData(String data) {
        return new Gson().fromJson(data, new TypeToken<List<AppMenuItem>>() {}.getType() );
    }
}
