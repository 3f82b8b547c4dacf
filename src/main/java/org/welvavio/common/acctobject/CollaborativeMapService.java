/*
 * Manages CollaborativeMap objects kept in an account's tenants set, with 4-character upstream
 * codes and the partial flag set. Create, update and delete delegate to the base service, then
 * post MapListChangedEvent or MapIdChangeEvent through an optional EventDispatcher given via
 * setDispatcher; with no dispatcher set, no events are posted.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.base.util.EventDispatcher;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.events.MapIdChangeEvent;
import org.welvavio.common.events.MapListChangedEvent;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.stereotype.Component;

@Component
public class CollaborativeMapService extends AccountObjectService<CollaborativeMap> {
	private EventDispatcher dispatcher;

	public CollaborativeMapService() {
		super(CollaborativeMap.class);
	}
	
	public CollaborativeMapService(ComponentMap components) {
		super(CollaborativeMap.class, components);
	}
	
	@Override
	public boolean isPartial() {
		return true;
	}
	
	@Override
	public int getCodeSize() {
		return 4;
	}

	@Override
	public Collection<CollaborativeMap> getCollection(UserAccount account) {
		if (account.getTenants() == null) {
			account.setTenants(new HashSet<CollaborativeMap>());
		}
		return account.getTenants();
	}
	
	/**
	 * A collection that is not a Set is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<CollaborativeMap> tenants) {
		if (tenants instanceof Set) {
			account.setTenants((Set<CollaborativeMap>) tenants);
		}
	}
	
	/**
	 * Counts the acting account's maps that are neither detached nor PUBLIC; a null detached flag
	 * counts as attached. Example: four such maps give true and a fifth gives false, unless the
	 * private-maps feature is on. Outside upstream it is always true, and with no acting account
	 * it is false.
	 */
	public static boolean checkUnderMapLimit() {
		if (!RuntimeProperties.isUpstream()) return true;
		if (RequestProperties.getActingAccount() == null) return false;
		UserAccount acct = RequestProperties.getActingAccount();
		int num = 0;
		for (CollaborativeMap tenant : acct.getTenants()) {
			if (Boolean.TRUE != tenant.isDetached() && tenant.getSharing() != CollaborativeMap.Sharing.PUBLIC) num++;
		}
		if (RequestProperties.getFeatures().isPrivateMaps() || num < 5) return true;
		return false;
	}

	/**
	 * Besides the owner, every account linked through a map relation is marked as having an
	 * updated map.
	 */
	protected void updateTimestamp(CollaborativeMap map) {
		super.updateTimestamp(map);
		for (UserAccountMapRel rel : map.getMapRels()) {
			manager.setUpdated(rel.getAccountId(), CollaborativeMap.class, map.getUpdated());
		}
	}

	@Override
	public void create(CollaborativeMap cmap, UserAccount account) {
		super.create(cmap, account);
		if (dispatcher != null) {
			dispatcher.postEvent(new MapListChangedEvent());
		}
	}
	
	@Override
	public IJSONObject update(CollaborativeMap cmap, String id) {
		IJSONObject json = super.update(cmap, id);
		// A null result means the update was refused, so no events are posted.
		if (dispatcher != null && json != null) {
			IJSONObject old = json.getJSONObject("old");
			IJSONObject _new = json.getJSONObject("new");
			// Ids are compared case-insensitively, and a missing id counts as the empty string.
			String oldid = old.getString("id", "").toLowerCase();
			String newid = _new.getString("id", "").toLowerCase();
			if (!oldid.equals(newid)) {
				dispatcher.postEvent(new MapIdChangeEvent(oldid, newid));
			}
			if (!old.getString("title", "").equals(_new.getString("title"))) {
				dispatcher.postEvent(new MapListChangedEvent());
			}
		}
		return json;
	}

	@Override
	public boolean delete(String id) {
		boolean ret = super.delete(id);
		if (dispatcher != null) {
			dispatcher.postEvent(new MapListChangedEvent());
		}
		return ret;
	}

	public EventDispatcher getDispatcher() {
		return dispatcher;
	}
	
	public void setDispatcher(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
