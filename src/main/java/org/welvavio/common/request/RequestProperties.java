/*
 * Holds per-request values in ThreadLocals: tenant, tenant permission, acting account, server
 * name, port, scheme, session id and whether the request came from the app. RequestPropertyFilter
 * sets or resets most of them on the request's thread before the handler runs, and code further
 * down reads them through static getters instead of passing them along. Each value is visible only
 * on the thread that set it.
 */
package org.welvavio.common.request;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.FeatureGroup;
import org.welvavio.common.model.UserAccount;

public class RequestProperties {

	private static ThreadLocal<String> tTenant = new ThreadLocal<String>();
	private static ThreadLocal<Integer> tTenantPermission = new ThreadLocal<Integer>();
	private static ThreadLocal<UserAccount> tActingAccount = new ThreadLocal<UserAccount>();
	private static ThreadLocal<String> tServerName = new ThreadLocal<String>();
	private static ThreadLocal<Integer> tServerPort = new ThreadLocal<Integer>();
	private static ThreadLocal<Boolean> tHttps = new ThreadLocal<Boolean>();
	private static ThreadLocal<String> tSSID = new ThreadLocal<String>();
	private static ThreadLocal<Boolean> tRequestFromApp = new ThreadLocal<Boolean>();
	
	public static void setTenant(String tenant) {
		tTenant.set(tenant);
	}

	public static String getTenant() {
		return tTenant.get();
	}
	
	public static void setActingAccount(UserAccount account) {
		tActingAccount.set(account);
	}
	
	public static UserAccount getActingAccount() {
		return tActingAccount.get();
	}
	
	/**
	 * With no acting account the "free" feature group is used.
	 */
	public static FeatureGroup getFeatures() {
		String id = "free";
		UserAccount account = getActingAccount();
		if(account != null) id = account.getFeatureGroupID(true);
		return FeatureGroup.get(id);
	}

	public static void setTenantPermission(int permission) {
		tTenantPermission.set(permission);
	}
	
	public static int getTenantPermission() {
		Integer value = tTenantPermission.get();
	    // An unset permission reads as 0, the same value the filter resets it to.
	    return (value != null ? value : 0);
	}
	
	static void setServerName(String servername) {
		tServerName.set(servername);
	}
	
	public static String getServerName() {
		// A configured server.name property overrides the host taken from the request; server.port
		// does the same in getServerPort.
		if(RuntimeProperties.getProperty("server.name") != null) return RuntimeProperties.getProperty("server.name");
		return tServerName.get();
	}
	
	static void setServerPort(Integer serverport) {
		tServerPort.set(serverport);
	}
	
	private static Integer getServerPort() {
		if(RuntimeProperties.getProperty("server.port") != null) return Integer.parseInt(RuntimeProperties.getProperty("server.port"));
		return tServerPort.get();		
	}

	public static String getServerUrl() {
		return getServerUrl(null);
	}
	
	public static String getServerUrl(Boolean secure) {
		String url = RuntimeProperties.getProperty("server.externalUrl");
		if(url != null) return url;
		if(secure == Boolean.TRUE && !RuntimeProperties.isHttpsCapable()) secure = null;
		Boolean b = (secure == null ? isHttps() : secure);
		url = (b ? "https://" : "http://") + getServerName();
		if(getServerPort() != 80) url = url + ":" + getServerPort();
		return url + "/";
	}
	
	static void setHttps(Boolean https) {
		tHttps.set(https);
	}
	public static Boolean isHttps() {
		return tHttps.get();
	}
	
	static void setSSID(String ssid) {
		tSSID.set(ssid);
	}
	
	public static String getSSID() {
		return tSSID.get();
	}
	
	public static void setRequestFromApp(Boolean requestFromApp) {
		// Null is stored as FALSE, though isRequestFromApp still returns null on a thread where
		// this setter was never called.
		Boolean b = requestFromApp == null ? Boolean.FALSE : requestFromApp;
		tRequestFromApp.set(b);
	}
	
	public static Boolean isRequestFromApp() {
		return tRequestFromApp.get();
	}
}
