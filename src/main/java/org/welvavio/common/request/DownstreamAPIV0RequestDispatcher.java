/*
 * Extends the version-0 API dispatcher so that map bookmarking, map password checks, access-code
 * creation and some geodata lookups are forwarded to a remote API through IAPIClientProvider.
 * Helpers returning Pair<String, IJSONObject> put an error message first and a result second, and
 * a null first element means success. Handlers that take the servlet request call
 * admin.initRequestProperties before reading the acting account from RequestProperties. A
 * successful map authorization is followed by syncAccount on the acting account.
 */
package org.welvavio.common.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV0RequestDispatcher extends APIV0RequestDispatcher {
	@Autowired
	protected IAPIClientProvider apiClientProvider;
	
	public DownstreamAPIV0RequestDispatcher() {
		super();
	}
	
	public DownstreamAPIV0RequestDispatcher(ComponentMap components, APIV0MapRequestDispatcher apiV0MapRequestDispatcher) {
		super(components, apiV0MapRequestDispatcher);
		this.apiClientProvider = components.get(IAPIClientProvider.class);
	}
	
	@Override
	protected Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response, String key) {
		// The bookmark handler writes its own response, so null is returned instead of a result
		// pair.
		if("bookmark".equals(key)) {
			handleBookmarkMapRequest(request, response);
			return null;
		} else {
			return super.dispatch(request, response, key);
		}
	}
	
	public void handleBookmarkMapRequest(HttpServletRequest request, HttpServletResponse response) {
		// Expects a json parameter with a "properties" object holding "mapId".
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")).getJSONObject("properties");
		admin.initRequestProperties(request, null);
		String mapId = properties.getString("mapId");
		// Passing null account and code makes the overload use the acting account and send no
		// access code.
		Pair<String, IJSONObject> pair = handleBookmarkMapRequest(null, mapId, null);
		if(pair.getFirst() == null) {
			respondJSON(response, pair.getSecond());			
		} else {
			respondJSONError(response, 500, pair.getFirst());
		}
	}
	
	/**
	 * An empty or null accountId falls back to the acting account's id; with neither, the call
	 * returns "No acting account" before any network request. A non-null reply means success, a
	 * null reply maps to "No permissions or map not found", and a network failure carries its own
	 * message.
	 */
	public Pair<String, IJSONObject> handleBookmarkMapRequest(String accountId, String mapId, String authCode) {
		try {
			IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
			payload.put("mapId", mapId);
			if((accountId == null || accountId.length() <= 0) && RequestProperties.getActingAccount() == null) {
				return new Pair<String, IJSONObject>("No acting account", null);
			}
			payload.put("accountId", (accountId == null || accountId.length() <= 0 ? RequestProperties.getActingAccount().getId() : accountId));
			if(authCode != null && authCode.length() > 0) {
				payload.put("code", authCode);
			}
			IJSONObject result = apiClientProvider.request("POST", "/api/v1/mapauth", payload);
			if(result != null) {
				apiClientProvider.syncAccount(RequestProperties.getActingAccount());
				return new Pair<String, IJSONObject>(null, result);
			} 
			
		} catch (NetworkFailureException nfe) {
			return new Pair<String, IJSONObject>(nfe.getMessage(), null);
		}
		return new Pair<String, IJSONObject>("No permissions or map not found", null);
	}
	
	/**
	 * Asks the remote server to create an access code of the given type for the map; a null reply
	 * becomes "Unable to generate Access Code".
	 */
	public Pair<String, IJSONObject> handleGenerateAccessCode(String mapId, int type) {
		try {
			String uri = "/api/v1/map/" + mapId + "/AccessCode";
			IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
			payload.put("type", type);
			payload.put("create", true);
			IJSONObject result = apiClientProvider.request("POST", uri, payload);
			if(result != null) return new Pair<String, IJSONObject>(null, result);
		} catch (NetworkFailureException nfe) {
			return new Pair<String, IJSONObject>(nfe.getMessage(), null);
		}
		return new Pair<String, IJSONObject>("Unable to generate Access Code", null);
	}
	
	@Override
	public void handleAuthMapRequest(HttpServletRequest request, HttpServletResponse response) {
		// The json parameter supplies "tid", the map id, and "password", which is sent to the
		// remote server as the access code.
		IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));

	    String tid = payload.getString("tid");
		admin.initRequestProperties(request, null);
		UserAccount account = RequestProperties.getActingAccount();
		if(account != null) {
			IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
			jsobj.put("mapId", payload.getString("tid"));
			jsobj.put("accountId", account.getId());
			jsobj.put("code", payload.getString("password"));
			try {
				IJSONObject result = apiClientProvider.request("POST", "/api/v1/mapauth", jsobj);
				// Only a reply carrying "type" counts as success; that type becomes the session's
				// permission level for the map.
				if(result != null && result.has("type", true)) {
					int type = result.getInteger("type");
					apiClientProvider.syncAccount(RequestProperties.getActingAccount());
					admin.initPermissions(request.getSession(true), tid, type);
					respondJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
					return;
				}
			} catch(Exception e) {
			    e.printStackTrace();
			    sendJSONError(response, e.getMessage());
			    return;
			}
		}
		// Reached when there is no acting account or the reply lacks a type.
		sendJSONError(response, "Invalid password or map not found");
	}
	
	@Override
	protected void handleGeodataRequest(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		// Splitting on "/" gives an empty first element for the leading slash, so for a URI such
		// as /a/b/c/weather/x index 4 is "weather".
		String key = uri.split("/")[4];
		// these geodata types are proxied to the upstream server
		if("forecast".equals(key) || "snotel".equals(key) || "water".equals(key) || "weather".equals(key) || "parcel".equals(key) || "structure".equals(key) || "avalanche".equals(key) || "sharedLocations".equals(key)) {
			admin.initRequestProperties(request, null);
			IJSONObject json = null;
			if(request.getParameter("json") != null) json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
			try {
				// The same method, URI and optional json body are sent to the remote server and
				// its reply is returned in the ok envelope; a network failure gives 503.
				respondJSON(response, apiClientProvider.request(request.getMethod(), uri, json));
			} catch(NetworkFailureException e) {
				respondJSONError(response, 503, "unable to make network request");
			}
		} else {
			super.handleGeodataRequest(request, response);
		}
	}
}
