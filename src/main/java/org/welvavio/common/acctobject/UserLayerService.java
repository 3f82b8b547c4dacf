/*
 * Adapts the generic account-object service to UserLayer, storing layers in the account's layer
 * set. An empty set is created on first access, and replacement is accepted only for Set
 * instances.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserLayer;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class UserLayerService extends AccountObjectService<UserLayer> {

	public UserLayerService() {
		super(UserLayer.class);
	}

	public UserLayerService(ComponentMap components) {
		super(UserLayer.class, components);
	}

	public int getCodeSize() {
		return 6;
	}

	public Collection<UserLayer> getCollection(UserAccount account) {
		// Lazy creation means the result is never null and is the account's own set.
		if (account.getLayers() == null) account.setLayers(new HashSet<UserLayer>());
		return account.getLayers();
	}

	public void setCollection(UserAccount account, Collection<UserLayer> collection) {
		// Non-Set collections are dropped silently; the account keeps the layers it had.
		if (collection instanceof Set) {
			account.setLayers((Set<UserLayer>) collection);
		}
	}

}
