/*
 * Gets JSON cross-check results for a type and id by one of two separate paths. check asks a
 * source registered under a code and never touches the network. crosscheck, which
 * hasCrossDuplicate uses, sends a signed HTTP request to the configured cross-check server and
 * never consults the registered sources.
 */
package org.welvavio.common.admin;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.stereotype.Component;

@Component
public class CrossCheckProvider {

	/**
	 * Keyed by code; registering a second source under the same code replaces the first.
	 */
	private Map<String, ICrossCheckSource> sources = new HashMap<String,ICrossCheckSource>();
	
	public void addCrossCheckSource(String code, ICrossCheckSource crossCheckSource) {
		sources.put(code, crossCheckSource);
	}
	
	public IJSONObject check(String key, String id) {
		// An unknown key gives null, and the key is passed on to the source as well.
		if (!sources.containsKey(key)) return null;
		return sources.get(key).crosscheck(key, id);
	}
	
	public boolean hasCrossDuplicate(String type, String id) {
		IJSONObject json = crosscheck(type, id);
		if (json == null) return false;
		// A disabled, failed or missing lookup counts as not a duplicate, as does JSON without a
		// duplicate flag.
		return json.getBoolean("duplicate", false);
	}

	public IJSONObject crosscheck(String type, String id) {
		String crossCheckHost = RuntimeProperties.getProperty("welvavio.crosscheck.server");
		// An unset or empty welvavio.crosscheck.server turns the remote check off, so callers get
		// null rather than an error.
		if (crossCheckHost == null || crossCheckHost.length() == 0) return null;
		// The signed text joins type and id, e.g. type "user" and id "42" sign
		// "crosscheck-user-42".
		String signature = Hash.crossCheckSign("crosscheck-" + type + "-" + id);

		try {
			// The host is joined directly to "crosscheck/", so the setting needs its trailing
			// slash; id and signature are URL-encoded but type is not.
			URLConnection connection = RequestUtil.open(crossCheckHost + "crosscheck/?type=" + type + "&id=" + RequestUtil.encodeURIComponent(id) + "&signature=" + RequestUtil.encodeURIComponent(signature));
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			try (InputStream in = connection.getInputStream()) {
				return RuntimeProperties.getJSONProvider().getJSONObject(IOUtils.toString(in));
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
