/*
 * Top-level version 0 API entry. It applies an optional secret-key check, takes the route from URI
 * segment 3, and either forwards map requests to APIV0MapRequestDispatcher or answers itself. It
 * serves per-user data reads and writes, the server time, and a geometry buffer operation.
 * Auth-map handling is left to subclasses, and every route returns null after writing its own
 * response.
 */
package org.welvavio.common.request;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.UserDataService;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserData;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class APIV0RequestDispatcher extends BaseRequestHandler implements IRequestDispatcher {
	
	@Autowired
	ICommonDAO dao;
	
	@Autowired
	protected APIV0MapRequestDispatcher apiV0MapRequestDispatcher;	
	
	@Autowired
	protected UserDataService userdata;
	
	/**
	 * Set only by the ComponentMap constructor. When this is null, the secret-key check in
	 * dispatch is skipped.
	 */
	private IAuthJSInterface authJSInterface;
	
	@Autowired
	protected AdminService admin;
	
	public APIV0RequestDispatcher() {
		super();
	}
	
	public APIV0RequestDispatcher(ComponentMap components, APIV0MapRequestDispatcher apiV0MapRequestDispatcher) {
		super();
		this.dao = components.get(ICommonDAO.class);
		this.apiV0MapRequestDispatcher = apiV0MapRequestDispatcher;
		this.userdata = components.get(UserDataService.class);
		this.authJSInterface = components.get(IAuthJSInterface.class);
		this.admin = components.get(AdminService.class);
	}

	/**
	 * An unrecognised key falls through and returns null without writing a response.
	 */
	protected Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response, String key) {
		switch(key) {
		case "map":
			return apiV0MapRequestDispatcher.dispatch(request, response);
		case "userdata":
			// Allow credentialed cross-origin requests from caltopo.com and its subdomains only
			String origin = request.getHeader("Origin");  
			// The Origin header is echoed back only when the domain follows "//" or a dot, so a
			// host that merely ends in the same letters without that separator gets no CORS
			// headers.
			if(origin != null && (origin.endsWith("//caltopo.com") || origin.endsWith(".caltopo.com"))) {
				response.setHeader("Access-Control-Allow-Origin", origin);
				response.setHeader("Access-Control-Allow-Credentials", "true");
			}
			// GET reads the stored user data, and any other method updates it from the "json"
			// parameter.
			if(request.getMethod().equalsIgnoreCase("GET")) {
				this.handleUserDataRequest(response);
			} else {
				this.handleUserDataRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")));
			}
			return null;
		case "authmap":
			this.handleAuthMapRequest(request, response);
			return null;
		case "timestamp":
			this.handleTimestampRequest(response);
			return null;
		case "geodata":
			this.handleGeodataRequest(request, response);
			return null;
		}
		return null;
	}
	
	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		if(this.authJSInterface != null) {
			// With an auth interface configured, a request whose secretKey parameter does not
			// match gets null back and no response body.
			if(!this.authJSInterface.getSecretKey().equals(request.getParameter("secretKey"))) { return null; }
		}

		// For "/a/b/userdata", the parts are "", "a", "b", "userdata", so the key is "userdata".
		String key = request.getRequestURI().split("/")[3];
		return dispatch(request, response, key);
	}
	
	private void handleTimestampRequest(HttpServletResponse response) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("timestamp", System.currentTimeMillis());
		this.respondJSON(response, json);		
	}

	private void handleUserDataRequest(HttpServletResponse response) {
		UserData data = this.userdata.getOrCreate(response);
		// Only the "properties" object of the user data's GeoJSON is returned.
		this.respondJSON(response, data.toGeoJSON().getJSONObject("properties"));
	}

	private void handleUserDataRequest(HttpServletResponse response, IJSONObject json) {
		UserData data = this.userdata.getOrCreate(response);
		
		// Only the members present are updated. Browser, map and print settings are kept as JSON
		// text, and the object is saved even when nothing changed.
		if(json.has("browser", true)) { data.setBrowser(json.getJSONObject("browser").toString()); }
		if(json.has("map", true)) { data.setMap(json.getJSONObject("map").toString()); }
		if(json.has("print", true)) { data.setPrint(json.getJSONObject("print").toString()); }
		if(json.has("cookiesAllowed", true)) { data.setCookiesAllowed(json.getBoolean("cookiesAllowed")); }
		this.dao.saveGenericObject(data);
		this.respondJSON(response, data.toGeoJSON().getJSONObject("properties"));
	}
	
	protected void handleGeodataRequest(HttpServletRequest request, HttpServletResponse response) {
		// The geodata operation is taken from segment 4, one level below "geodata".
		String key = request.getRequestURI().split("/")[4];
		
		switch(key) {
		case "buffer":
			IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
			double size = json.getDouble("size");
			Way way = new Way();
			way.fromGeoJSON(json.getJSONObject("geometry"));
			double[][] coords = way.getLatLngCoordinates();
			// A polygon ring is closed before buffering by repeating its first point, so A,B,C,D
			// becomes A,B,C,D,A. The result is always marked as a polygon.
			if (way.isPolygon()) { coords = Arrays.copyOf(coords, coords.length + 1); coords[coords.length - 1] = coords[0]; }
			way.setLatLngCoordinates(Geometry.buffer(coords, size));
			way.setPolygon(true);
			respondJSON(response, way.toGeoJSON());
			return;
		}
	}
	
	/**
	 * Subclasses decide how an auth-map request is checked and answered.
	 */
	public abstract void handleAuthMapRequest(HttpServletRequest request, HttpServletResponse response);

}
