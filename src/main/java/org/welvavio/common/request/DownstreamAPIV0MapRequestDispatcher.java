/*
 * Extends the version-0 map dispatcher with two map operations for a downstream server: syncing
 * the tenant's map with the remote API and editing a map that has not yet been synced. Both load
 * the current map by the tenant held in RequestProperties, so that tenant must be set before
 * dispatch. The client provider comes either from Spring field injection, which may leave it null,
 * or from the ComponentMap given to the constructor.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV0MapRequestDispatcher extends APIV0MapRequestDispatcher {
	@Autowired(required=false)
	IAPIClientProvider clientProvider;
	
	public DownstreamAPIV0MapRequestDispatcher(ComponentMap components) {
		super(components); 
		this.clientProvider = components.get(IAPIClientProvider.class);
	}
	
	public DownstreamAPIV0MapRequestDispatcher() {
		super();
	}

	@Override
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String tid, String key, String id, IJSONObject json) {
		// The sync key is handled here alone and returns without reaching the parent dispatcher.
		if("sync".equals(key)) {
			handleSyncMapRequest(request, response);
			return;
		}
		if("admin".equals(key)) {
			updateAdmin(request, response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")), tid);
		}
		super.dispatch(request, response, method, tid, key, id, json);
	}
	
	public void handleSyncMapRequest(HttpServletRequest request, HttpServletResponse response) {
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		boolean success = false;
		// A pending map has never reached the server, so it is pushed whole; pushPendingMap
		// returns the stored map, which replaces the local reference, or null on failure.
		// Otherwise syncMap's result is awaited with get(), blocking this request until it
		// completes.
		if(map.getState() == AccountObject.State.PENDING) {
			map = clientProvider.pushPendingMap(map);
			success = (map != null);
		} else {
			try {
				success = clientProvider.syncMap(map, true).get();
			} catch(IOException e) {
				success = false;
			}
		}
		if(success) {
			// On success the session gets permissions for the map's code, at the level the map
			// grants the offline account.
			admin.initPermissions(request.getSession(true), map.getCode(), map.authUser(dao.getOfflineAccount()));
			respondJSON(response, map.toGeoJSON(false));
		} else {
			respondJSONError(response, 400, "error syncing map");
		}
	}
	
	public void updateAdmin(HttpServletRequest request, HttpServletResponse response, IJSONObject json, String tid) {
		CollaborativeMap map = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		// Answers 401 for any map past the pending state.
		if(map.getState() != AccountObject.State.PENDING) {
			respondJSONError(response, 401, "Can only update maps that have not yet been synced");
			return;
		}
		CollaborativeMap updated = new CollaborativeMap();
		// Parsing into a fresh CollaborativeMap reuses its JSON reading; only description,
		// comments and, when locked, the config are copied onto the stored map, and unlocking
		// keeps the existing config.
		updated.fromJSONProperties(json);
		
		map.setDescription(updated.getDescription());
		map.setComments(updated.getComments());
		if(updated.isCfgLocked()) {
			map.setCfgLocked(true);
			map.setMapConfig(updated.getMapConfig());
			map.setCfgUpdated(System.currentTimeMillis());
		} else {
			map.setCfgLocked(false);
		}
		map.setUpdated(System.currentTimeMillis());
		dao.saveAccountObject(map);
		respondJSON(response, map.toJSONProperties());
	}
}
