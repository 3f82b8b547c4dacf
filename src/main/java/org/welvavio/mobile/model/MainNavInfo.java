/*
 * Holds the open map's draft mode and title together with its navigation and map action menus.
 */
package org.welvavio.mobile.model;

import java.util.List;

public class MainNavInfo {
    public OpenMapOptions.DraftMode draftMode;
    public String mapTitle;
    public List<AppMenuItem> navigationMenuItems;
    public List<AppMenuItem> mapActions;
}
