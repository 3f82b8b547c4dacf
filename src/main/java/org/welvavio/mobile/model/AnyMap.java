/*
 * Wraps a collaborative map with the account's access to it, so shared and owned maps can be
 * listed together. getAllMaps makes one entry for each account relation that has a map, taking the
 * relation's permission value and marking it not owned. It then adds one entry for each owned map,
 * marked owned with the fixed permission 40, and sorts the combined list with
 * AccountObject.UpdatedComparator. Code, title and update time are read straight from the wrapped
 * map.
 */
package org.welvavio.mobile.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.NamedAccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;

public class AnyMap implements NamedAccountObject {
    private CollaborativeMap map;
    private Integer permissionType;
    private Boolean ownedMap;

    AnyMap(UserAccountMapRel mapRel) {
        this.map = mapRel.getMap();
        this.permissionType = mapRel.getType();
        this.ownedMap = false;
    }

    AnyMap(CollaborativeMap map) {
        this.map = map;
        this.permissionType = 40;
        this.ownedMap = true;
    }

    public Boolean isOwnedMap() { return this.ownedMap; }

    public Integer getPermissionType() {
        return this.permissionType;
    }

    public CollaborativeMap getMap() {
        return this.map;
    }

    @Override
    public String getCode() {
        return this.map.getCode();
    }

    @Override
    public String getTitle() {
        return this.map.getTitle();
    }

    @Override
    public Long getUpdated() {
        return this.map.getUpdated();
    }

    public static List<AnyMap> getAllMaps(UserAccount userAccount) {
        List<AnyMap> allMaps = new LinkedList<>();
        // A null account gives an empty mutable list, not null.
        if(userAccount == null) return allMaps;

        for(UserAccountMapRel mapRel : userAccount.getMapRels()) {
            // Relations without a map are skipped because every getter here dereferences the
            // wrapped map.
            if(mapRel == null || mapRel.getMap() == null) continue;
            allMaps.add(new AnyMap(mapRel));
        }
        for(CollaborativeMap ownedMap : userAccount.getTenants()) {
            if(ownedMap == null) continue;
            allMaps.add(new AnyMap(ownedMap));
        }
        Collections.sort(allMaps, new AccountObject.UpdatedComparator("Unnamed Map"));
        return allMaps;
    }
}
