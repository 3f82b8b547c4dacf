package org.welvavio.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.compatibility.AJSONProvider;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.JSONProvider;

/**
 * The process-wide configuration: the properties files in load order, the map layers by alias,
 * the settings sent to the web client, and the running state (app, upstream server, mode).
 *
 * Keys read here besides the callers' own: welvavio.version, welvavio.mode (default CAL),
 * welvavio.upstream.server, welvavio.server.upstream and welvavio.server.https (default false),
 * welvavio.useragent, welvavio.browsercache.ts, welvavio.map.jsfiles, welvavio.map.google.jsfiles,
 * welvavio.datadir, server.externalUrl, server.name and server.port.
 */
public class RuntimeProperties {

	private static Logger logger = Logger.getLogger(RuntimeProperties.class);

	private static final JSONProvider jsonProvider = new AJSONProvider();
	private static final Properties properties = new Properties();
	private static final IJSONObject clientProperties = jsonProvider.getJSONObject();
	/** Stands in for welvavio.browsercache.ts, so each start of the process gets fresh scripts. */
	private static final String startTS = Long.toString(System.currentTimeMillis());

	private static volatile List<MapSource> mapSources = Collections.emptyList();
	private static volatile Map<String, MapSource> mapSourcesByAlias = Collections.emptyMap();
	private static volatile CacheProvider cacheProvider;
	private static volatile boolean app;
	private static volatile String upstreamServer;
	private static volatile String mode;
	private static volatile String userAgentClient;

	/**
	 * Adds the properties read from is, replacing keys loaded before, and closes the stream. A
	 * null stream or a read error is logged and leaves the properties as they were.
	 */
	public static void initialize(InputStream is) {
		if (is == null) {
			logger.warn("No properties stream to load");
			return;
		}
		Properties loaded = new Properties();
		try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			loaded.load(reader);
			properties.putAll(loaded);
		} catch (IOException e) {
			logger.error("Unable to read properties", e);
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static JSONProvider getJSONProvider() {
		return jsonProvider;
	}

	/** Settings the server side adds for the web client; sent in every page head. */
	public static IJSONObject getClientProperties() {
		return clientProperties;
	}

	/** Keeps the first source of each alias, in list order. */
	public static void setMapSources(List<MapSource> sources) {
		Map<String, MapSource> byAlias = new LinkedHashMap<String, MapSource>();
		for (MapSource source : sources) {
			if (!byAlias.containsKey(source.getAlias())) byAlias.put(source.getAlias(), source);
		}
		mapSourcesByAlias = byAlias;
		mapSources = new ArrayList<MapSource>(byAlias.values());
	}

	/** Null for an alias no layer has. */
	public static MapSource getMapSourceByAlias(String alias) {
		return mapSourcesByAlias.get(alias);
	}

	/** The layers offered to the client, internal ones left out. */
	public static IJSONArray getClientLayersWNative() {
		return getClientLayers(true);
	}

	/** As getClientLayersWNative, without the NATIVE (Google viewer) layers. */
	public static IJSONArray getClientLayersWONative() {
		return getClientLayers(false);
	}

	private static IJSONArray getClientLayers(boolean includeNative) {
		IJSONArray layers = jsonProvider.getJSONArray();
		for (MapSource source : mapSources) {
			if (source.isInternal() || (!includeNative && source.getType() == MapSource.Type.NATIVE)) continue;
			layers.add(source.toJSONProperties());
		}
		return layers;
	}

	public static CacheProvider getCacheProvider() {
		return cacheProvider;
	}

	public static void setCacheProvider(CacheProvider provider) {
		cacheProvider = provider;
	}

	public static boolean isApp() {
		return app;
	}

	public static void setApp(boolean isApp) {
		app = isApp;
	}

	/** True only in the upstream server itself; the app and other downstream copies are false. */
	public static boolean isUpstream() {
		return Boolean.parseBoolean(getProperty("welvavio.server.upstream", "false"));
	}

	/** The server set last, else welvavio.upstream.server. */
	public static String getUpstreamServer() {
		return upstreamServer != null ? upstreamServer : getProperty("welvavio.upstream.server");
	}

	public static void setUpstreamServer(String server) {
		upstreamServer = server;
	}

	/** The mode set last, else welvavio.mode, else CAL; never null. */
	public static String getMode() {
		return mode != null ? mode : getProperty("welvavio.mode", "CAL");
	}

	public static void setMode(String newMode) {
		mode = newMode;
	}

	/** The mode in upper case, as compared with "SAR". */
	public static String getModeString() {
		return getMode().toUpperCase();
	}

	public static String getVersion() {
		return getProperty("welvavio.version", "Welvavio");
	}

	public static String getBrowserCacheTS() {
		return getProperty("welvavio.browsercache.ts", startTS);
	}

	public static boolean isHttpsCapable() {
		return Boolean.parseBoolean(getProperty("welvavio.server.https", "false"));
	}

	/** server.externalUrl, else built from server.name (default localhost) and server.port; ends in "/". */
	public static String getServerUrl(boolean secure) {
		String url = getProperty("server.externalUrl");
		if (url != null) return url;
		String port = getProperty("server.port");
		return (secure ? "https://" : "http://") + getProperty("server.name", "localhost") + (port == null ? "" : ":" + port) + "/";
	}

	public static void setUserAgentClient(String client) {
		userAgentClient = client;
	}

	/** welvavio.useragent (default the version), followed by the client set at boot. */
	public static String getUserAgent() {
		String agent = getProperty("welvavio.useragent", getVersion());
		return userAgentClient == null ? agent : agent + " " + userAgentClient;
	}

	public static boolean isGoogleMapViewer() {
		return "google".equals(getProperty("welvavio.map.viewer"));
	}

	/** The Google viewer can be offered once its scripts are configured. */
	public static boolean isGoogleMapViewerPossible() {
		return getProperty("welvavio.map.google.jsfiles") != null;
	}

	/** Script URLs the page loads: welvavio.map.jsfiles, plus the Google ones when allowed. */
	public static List<String> getExternalJSFiles(boolean allowGoogleLayers) {
		List<String> files = new ArrayList<String>();
		addList(files, getProperty("welvavio.map.jsfiles"));
		if (allowGoogleLayers) addList(files, getProperty("welvavio.map.google.jsfiles"));
		return files;
	}

	private static void addList(List<String> list, String commaList) {
		if (commaList == null) return;
		for (String item : commaList.split(",")) {
			if (item.trim().length() > 0) list.add(item.trim());
		}
	}

	public static String getDataDirName() {
		return getProperty("welvavio.datadir", "welvavio");
	}

	/** The data directory under the user's home. */
	public static String getAppDataDir() {
		return new File(System.getProperty("user.home"), getDataDirName()).getPath();
	}
}
