/*
 * Hooks show-map and create-map requests to keep a downstream tenant synced through an optional
 * IAPIClientProvider. When a map is shown, it is synced inline if there is an acting account and
 * the map is unsynced or was never synced. Otherwise the map is queued for the sync thread.
 * Creating a map marks it PENDING, and later show requests skip PENDING maps.
 */
package org.welvavio.common.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamCollaborativeMapHandler extends CollaborativeMapHandler {

	/**
	 * Optional; without it, show requests do nothing and creation only sets PENDING.
	 */
	@Autowired(required=false)
	IAPIClientProvider clientProvider;
	
	DownstreamCollaborativeMapHandler() { }
	
	public DownstreamCollaborativeMapHandler(ComponentMap components) {
		super(components);
		clientProvider = components.get(IAPIClientProvider.class);
	}
	
	@Override
	protected void handleShowMapRequestCallback(HttpServletRequest request, Map<String, Object> map, CollaborativeMap tenant) {
		if (tenant == null || tenant.getState() == AccountObject.State.PENDING) return;
		if (clientProvider == null) return;
		
		if (RequestProperties.getActingAccount() != null && (tenant.getState() == AccountObject.State.UNSYNCED || tenant.getLastSync() == null)) {
			// only do this on an interactive session
			synchronized(clientProvider) {
				clientProvider.syncMap(tenant, false);
			}
		} else {
			// Registers the map code for checking and wakes the sync thread to process it.
			clientProvider.registerActiveMapCheck(tenant.getCode());
			clientProvider.notifySyncThread();
		}
		
		return;
	}
	
	@Override
	public void handleCreateMapRequestCallback(HttpServletRequest request, CollaborativeMap tenant) {
		if (clientProvider == null) {
			tenant.setState(AccountObject.State.PENDING);
			return;
		}
		synchronized(clientProvider) {
			tenant.setState(AccountObject.State.PENDING);
		}
	}

}
