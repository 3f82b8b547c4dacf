/*
 * Builds the data a page template needs. prep gathers server flags, script and style paths, and
 * the client attribute map that getAttrMap produces. init must run first, because getAttrMap
 * embeds the constants object that init creates: colour palettes keyed by index, resource type,
 * probability and status. getAttrMap also draws on the current request's tenant, acting account,
 * session id, permission and features, and on runtime properties.
 */
package org.welvavio.common.admin;

import java.util.HashMap;
import java.util.Map;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Probability;
import org.welvavio.common.model.UserData;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerInfo {
	/**
	 * Created by init and shared by every attribute map built afterwards; null before init.
	 */
	protected IJSONObject constants;	

	@Autowired
	protected ICommonDAO dao;

	public ServerInfo() { }

	public ServerInfo(ComponentMap components) {
		dao = components.get(ICommonDAO.class);
	}

	public void init() {
		constants = RuntimeProperties.getJSONProvider().getJSONObject();

		// Colours listed by position, six entries at indexes 0 to 5; index 3, for example, is
		// "#0000FF".
		IJSONArray colorsById = RuntimeProperties.getJSONProvider().getJSONArray();
		colorsById.add("#FF0000");
		colorsById.add("#FF5500");
		colorsById.add("#FFAA00");
		colorsById.add("#0000FF");
		colorsById.add("#0088FF");
		colorsById.add("#8800FF");
		constants.put("color_id", colorsById);

		IJSONObject colorsByResourceType = RuntimeProperties.getJSONProvider().getJSONObject();
		colorsByResourceType.put(Assignment.ResourceType.GROUND.toString(), "#FF0000");
		colorsByResourceType.put(Assignment.ResourceType.DOG.toString(), "#FF8800");
		colorsByResourceType.put(Assignment.ResourceType.MOUNTED.toString(), "#0088FF");
		colorsByResourceType.put(Assignment.ResourceType.OHV.toString(), "#8800FF");
		colorsByResourceType.put(Assignment.ResourceType.WATER.toString(), "#00CC00");
		constants.put("color_type", colorsByResourceType);

		IJSONObject colorsByProbability = RuntimeProperties.getJSONProvider().getJSONObject();
		colorsByProbability.put(Probability.LOW.toString(), "#0088FF");
		colorsByProbability.put(Probability.MEDIUM.toString(), "#FF8800");
		colorsByProbability.put(Probability.HIGH.toString(), "#FF0000");
		constants.put("color_probability", colorsByProbability);

		IJSONObject colorsByStatus = RuntimeProperties.getJSONProvider().getJSONObject();
		colorsByStatus.put(Assignment.Status.DRAFT.toString(), "#0088FF");
		colorsByStatus.put(Assignment.Status.PREPARED.toString(), "#FF8800");
		colorsByStatus.put(Assignment.Status.INPROGRESS.toString(), "#FF0000");
		colorsByStatus.put(Assignment.Status.COMPLETED.toString(), "#8800FF");
		constants.put("color_status", colorsByStatus);
	}

	public IJSONObject getAttrMap(boolean allowGoogleLayers) {
		IJSONObject attrs = RuntimeProperties.getJSONProvider().getJSONObject();
		// Client properties go in first, so keys put below replace any of the same name.
		attrs.putAll(RuntimeProperties.getClientProperties());
		// Google only when allowed and configured. Allowed but not Google uses welvavio.map.viewer;
		// not allowed always uses leaflet.
		boolean google = allowGoogleLayers && RuntimeProperties.isGoogleMapViewer();
		attrs.put("map_viewer", google ? "google" : (allowGoogleLayers ? RuntimeProperties.getProperty("welvavio.map.viewer") : "leaflet"));
		// Native layers are offered only when allowed and Google viewing is possible, a different
		// runtime test from the viewer choice above.
		attrs.put("map_layers", allowGoogleLayers && RuntimeProperties.isGoogleMapViewerPossible() ? RuntimeProperties.getClientLayersWNative() : RuntimeProperties.getClientLayersWONative());

		attrs.put("constants", constants);
		if (RequestProperties.getTenant() != null) {
			// The tenant id is added to the map's properties so the client has it.
			CollaborativeMap cm = dao.getAccountObject(CollaborativeMap.class, RequestProperties.getTenant());
			IJSONObject tenant = cm.toJSONProperties();
			tenant.put("id", RequestProperties.getTenant());
			attrs.put("tenant", tenant);
		}
		if (RequestProperties.getActingAccount() != null) {
			// The flag passed to toClientJSON is true except when running as the app.
			attrs.put("account", RequestProperties.getActingAccount().toClientJSON(!RuntimeProperties.isApp()));
		}
		UserData data = null;
		if (RequestProperties.getSSID() != null) {
			data = dao.getGenericObject(UserData.class, RequestProperties.getSSID());
		}
		// Without a session id or stored data, a default UserData supplies the settings.
		if (data == null) data = new UserData();
		attrs.put("settings", data.toGeoJSON().getJSONObject("properties"));
		attrs.put("permission", RequestProperties.getTenantPermission());
		attrs.put("features", RequestProperties.getFeatures().toJSONProperties());
		return attrs;
	}

	public Map<String, Object> prep(String view) {
		// Only "/map" and "/collabmap" may use Google layers and scripts; "/admin", for example,
		// gets leaflet.
		boolean allowGoogleLayers = "/map".equals(view) || "/collabmap".equals(view);
		Map<String, Object> map = new HashMap<String,Object>();
		map.put("serverUrl", RequestProperties.getServerUrl());
		map.put("upstream", RuntimeProperties.isUpstream());
		map.put("https", RuntimeProperties.isHttpsCapable());
		map.put("version", RuntimeProperties.getVersion());
		map.put("modeLowerCase", RuntimeProperties.getMode().toLowerCase());
		map.put("js_welvavio", getAttrMap(allowGoogleLayers));
		map.put("ga_id", RuntimeProperties.getProperty("google.analytics.id"));
		map.put("jsfilelist", RuntimeProperties.getExternalJSFiles(allowGoogleLayers));
		// The cache timestamp in the query string makes browsers fetch the files again after it
		// changes.
		map.put("jsartifact", "/static/js/main.js?ts=" + RuntimeProperties.getBrowserCacheTS());
		map.put("cssartifact", "/static/css/main.css?ts=" + RuntimeProperties.getBrowserCacheTS());
		map.put("browsercachets", RuntimeProperties.getBrowserCacheTS());
		// The raw UserData object, unlike the properties inside js_welvavio; null without a session
		// id.
		map.put("settings", RequestProperties.getSSID() != null ? dao.getGenericObject(UserData.class, RequestProperties.getSSID()) : null);
		return map;
	}
}
