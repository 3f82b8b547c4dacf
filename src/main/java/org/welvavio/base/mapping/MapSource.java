package org.welvavio.base.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * A map layer: where its tiles come from (template and type) and the zooms it covers. LayerManager
 * builds one per "welvavio.map.background.<name>.*" definition.
 *
 * Max and base zoom are kept as resolutions (ground metres per pixel), so the zoom that reaches
 * them depends on latitude: a pixel at zoom z covers Resolution(z) * cos(lat) metres.
 */
public class MapSource {

	public enum Type { TILE, TMS, WMS, NATIVE, DATA }

	/** Max and base zoom of a source that sets neither, as in the properties' default "21". */
	public static final int DEFAULT_ZOOM = 21;

	private String name;
	private String alias;
	private String description;
	private String subgroup;
	private String template;
	private Type type;
	private String copyright;
	private String attribution;
	private String configurationStr;
	private String iterations;
	private String info;
	private float maxResolution = (float) WebMercator.Resolution(DEFAULT_ZOOM);
	private float baseResolution = (float) WebMercator.Resolution(DEFAULT_ZOOM);
	private int minZoom;
	private int opacity = 100;
	private int hidpi;
	private boolean alphaOverlay;
	private boolean data;
	private boolean internal;
	private boolean dynamic;
	private boolean restricted;
	private boolean darkModeEnabled;
	private double[] bbox;
	private String refreshIntervalStr = "";
	private int defaultRefreshInterval;
	private Map<String, Integer> refreshIntervals = new LinkedHashMap<String, Integer>();

	/**
	 * The lowest zoom whose pixels at latitude lat are no coarser than resolution, never below 0.
	 * Resolution 0 gives Integer.MAX_VALUE (no cap).
	 */
	private static int zoomAt(float resolution, float lat) {
		double z = Math.log(WebMercator.Resolution(0) * Math.cos(Math.toRadians(lat)) / resolution) / Math.log(2);
		// The small margin keeps float rounding of an exact zoom's resolution from adding a level.
		return (int) Math.max(0, Math.ceil(z - 0.001));
	}

	/** Max zoom at latitude lat (degrees). */
	public int getMaxZoom(float lat) {
		return zoomAt(maxResolution, lat);
	}

	/** Max zoom at the centre of Google tile row y of zoom z. */
	public int getMaxZoom(int z, int y) {
		return getMaxZoom(WebMercator.GoogleTileCenterLat(z, y));
	}

	/** The lowest zoom TileProvider falls back to, at the centre of Google tile row y of zoom z. */
	public int getBaseZoom(int z, int y) {
		return zoomAt(baseResolution, WebMercator.GoogleTileCenterLat(z, y));
	}

	/** Null stands for the default zoom 21. */
	public void setMaxZoom(Integer zoom) {
		maxResolution = (float) WebMercator.Resolution(zoom == null ? DEFAULT_ZOOM : zoom);
	}

	public void setBaseZoom(int zoom) {
		baseResolution = (float) WebMercator.Resolution(zoom);
	}

	/**
	 * Seconds between refreshes of a dynamic layer for cfg. The string holds ";"-separated entries:
	 * "prefix=seconds" applies to configurations starting with prefix (the first listed match wins),
	 * a bare number to all others, e.g. "600;goes/fire=120". Nothing set gives 0.
	 */
	public Integer getRefreshInterval(String cfg) {
		String c = cfg == null ? "" : cfg;
		for (Map.Entry<String, Integer> entry : refreshIntervals.entrySet()) {
			if (c.startsWith(entry.getKey())) return entry.getValue();
		}
		return defaultRefreshInterval;
	}

	/**
	 * Parses str at once, so a malformed number throws NumberFormatException here.
	 */
	public void setRefreshIntervalStr(String str) {
		Map<String, Integer> intervals = new LinkedHashMap<String, Integer>();
		int fallback = 0;
		for (String entry : (str == null ? "" : str).split(";")) {
			if (entry.trim().length() == 0) continue;
			int idx = entry.indexOf("=");
			if (idx < 0) {
				fallback = Integer.parseInt(entry.trim());
			} else {
				intervals.put(entry.substring(0, idx).trim(), Integer.parseInt(entry.substring(idx + 1).trim()));
			}
		}
		this.refreshIntervalStr = str;
		this.refreshIntervals = intervals;
		this.defaultRefreshInterval = fallback;
	}

	/**
	 * What the web client is told about this layer. Unset values are left out.
	 */
	public IJSONObject toJSONProperties() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("name", name);
		json.put("alias", alias);
		json.put("description", description);
		json.put("subgroup", subgroup);
		json.put("type", type == null ? null : type.name());
		json.put("copyright", copyright);
		json.put("attribution", attribution);
		json.put("configurations", configurationStr);
		json.put("iterations", iterations);
		json.put("info", info);
		json.put("minzoom", minZoom);
		json.put("maxzoom", getMaxZoom(0f));
		json.put("opacity", opacity);
		json.put("hidpi", hidpi);
		json.put("alphaOverlay", alphaOverlay);
		json.put("data", data);
		json.put("dynamic", dynamic);
		json.put("refreshInterval", refreshIntervalStr);
		json.put("restricted", restricted);
		json.put("darkModeEnabled", darkModeEnabled);
		if (bbox != null) json.put("bbox", RuntimeProperties.getJSONProvider().getJSONArray(bbox));
		return json;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSubgroup(String subgroup) {
		this.subgroup = subgroup;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public void setConfigurationStr(String configurationStr) {
		this.configurationStr = configurationStr;
	}

	public void setIterations(String iterations) {
		this.iterations = iterations;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/** Finest ground resolution in metres per pixel. */
	public float getMaxResolution() {
		return maxResolution;
	}

	public void setMaxResolution(float maxResolution) {
		this.maxResolution = maxResolution;
	}

	public float getBaseResolution() {
		return baseResolution;
	}

	public void setBaseResolution(float baseResolution) {
		this.baseResolution = baseResolution;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	/** Percent, 0 to 100. */
	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	/** 0 builds hidpi tiles from four children, 2 fetches them natively, below 0 upscales. */
	public int getHidpi() {
		return hidpi;
	}

	public void setHidpi(int hidpi) {
		this.hidpi = hidpi;
	}

	public boolean isAlphaOverlay() {
		return alphaOverlay;
	}

	public void setAlphaOverlay(boolean alphaOverlay) {
		this.alphaOverlay = alphaOverlay;
	}

	/** Data layers (elevation, land cover) carry values in their pixels, not a picture. */
	public boolean isData() {
		return data;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	/** Internal layers feed other layers and are not offered to the client. */
	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isDarkModeEnabled() {
		return darkModeEnabled;
	}

	public void setDarkModeEnabled(boolean darkModeEnabled) {
		this.darkModeEnabled = darkModeEnabled;
	}

	/** [west, south, east, north] in degrees. */
	public void setBbox(double[] bbox) {
		this.bbox = bbox;
	}
}
