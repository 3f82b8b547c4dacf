/*
 * Holds a fixed map entry of name, code and account state, and puts "Unknown Map" in place of a
 * null name so that name is never null.
 */
package org.welvavio.mobile.viewmodel;

import org.welvavio.common.model.AccountObject;

public class MapItem {
    public final String name;
    public final String code;
    public final AccountObject.State state;

    public MapItem(String name, String code, AccountObject.State state) {
        this.name = name != null ? name : "Unknown Map";
        this.code = code;
        this.state = state;
    }
}
