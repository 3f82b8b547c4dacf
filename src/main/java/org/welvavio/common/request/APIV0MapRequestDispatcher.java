/*
 * Handles version 0 map requests for one tenant id: deleting the whole map, setting its
 * configuration, and bulk saving client state. The public dispatch splits the URI and parses the
 * "json" parameter on POST. It then sets up request properties for the tenant through AdminService
 * and routes on the key segment. Collaborators come from Spring injection or from a ComponentMap.
 * Handlers write their responses directly, and dispatch returns null.
 */
package org.welvavio.common.request;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV0MapRequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {
	
	@Autowired
	protected ICommonDAO dao;
	
	@Autowired
	protected DataManager manager;
	
	@Autowired
	protected AdminService admin;
	
	@Autowired
	CollaborativeMapService collaborativeMapService;

	public APIV0MapRequestDispatcher() {
		super();
	}

	public APIV0MapRequestDispatcher(ComponentMap components) {
		super();
		this.dao = components.get(ICommonDAO.class);
		this.manager = components.get(DataManager.class);
		this.admin = components.get(AdminService.class);
        this.collaborativeMapService = components.get(CollaborativeMapService.class);
	}

	/**
	 * With no key, only DELETE acts, and it removes the map. "MapConfig" acts only on POST, and
	 * "save" runs for any method. Other keys write no response here.
	 */
	protected void dispatch(HttpServletRequest request, HttpServletResponse response, String method, String tid, String key, String id, IJSONObject json) {
		if(key == null) {
			if("DELETE".equals(method)) {
				this.handleDeleteMapRequest(request, response, tid);
			}
		} else {
			switch(key) {
				case "MapConfig":
					if("POST".equals(method)) {
						handleSetConfigRequest(response, json);
					}
					break;
				case "save":
					handleBulkSaveRequest(response, json);
					break;
			}
		}
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		String method = request.getMethod();
		// For "/a/b/c/abc/save", the parts are "", "a", "b", "c", "abc", "save", so tid is "ABC",
		// key is "save" and id is null. Any segment that is absent becomes null.
		String[] parts = uri.split("/");
		String tid = parts.length > 4 ? parts[4].toUpperCase(): null;
		String key = parts.length > 5 ? parts[5] : null;
		String id = parts.length > 6 ? parts[6] : null;

		IJSONObject json = null;
		if("POST".equals(method)) {
			json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		}

		// This must run before routing, because the handlers read the tenant and permission from
		// RequestProperties.
		this.admin.initRequestProperties(request, tid);

		this.dispatch(request, response, method, tid, key, id, json);
		return null;
	}
	
	/**
	 * A no-op hook that subclasses can override to act before the map's data is removed.
	 */
	protected void preDeleteMapCallback(String tid) { };

	public void handleDeleteMapRequest(HttpServletRequest request, HttpServletResponse response, String tid) {
		// Callers with a tenant permission below 30 are refused.
		if(RequestProperties.getTenantPermission() < 30) {
			respondJSONError(response, 400, "You do not have admin rights to this map");
			return;
		}
		// The tid in the path must equal the tenant the request is working on.
		if(!tid.equals(RequestProperties.getTenant())) {
			respondJSONError(response, 400, "You are not currently working on this map, concerned this may be an accidental deletion");
			return;
		}

		// When running upstream, a GeoJSON snapshot of the map is written to the temp directory as
		// m-<TID>.json. A failure is only printed, and the deletion still goes ahead.
		if(RuntimeProperties.isUpstream()) {
			try {
				File file = new File(System.getProperty("java.io.tmpdir"), "m-" + tid + ".json");
				FileUtils.writeStringToFile(file, manager.toGeoJSON(manager.fromDB()).toString());
			} catch(Exception e) {
				System.out.println("error saving map before deletion: " + e.getMessage());
			}
		}

		// Order: subclass hook, then removal of the map's objects, then the map record, then
		// clearing the tenant from the request and session, and finally an empty JSON reply.
		this.preDeleteMapCallback(tid);
		this.manager.removeAllFromDB();
		this.collaborativeMapService.delete(tid);
		RequestProperties.setTenant(null);
		request.getSession(true).removeAttribute("tenantid");
		respondJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
	}

	public void handleSetConfigRequest(HttpServletResponse response, IJSONObject json) {
		// The posted config is stored as text only while the map is not locked, but it is echoed
		// back in either case.
		CollaborativeMap tenant = this.dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
		if(!tenant.isCfgLocked()) {
			tenant.setMapConfig(json.toString());
			tenant.setCfgUpdated(System.currentTimeMillis());
			this.dao.saveAccountObject(tenant);
		}
		this.respondJSON(response, json);
	}

	public void handleBulkSaveRequest(HttpServletResponse response, IJSONObject json) {
		// The state is parsed, written to the database with the flag set to true, and returned as
		// GeoJSON.
		ClientState state = this.manager.fromJSON(json);
		this.manager.toDB(state, true);
		IJSONObject jobj = this.manager.toGeoJSON(state);
		this.respondJSON(response, jobj);
	}

}
