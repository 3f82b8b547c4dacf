package org.welvavio.base.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welvavio.common.request.RequestUtil;

public class URLUtil {

	/**
	 * The decoded query parameters of url in their order, e.g. "app://x/y?code=a%20b&n" gives
	 * {code: "a b", n: ""}. A repeated name keeps its last value; no query gives an empty map.
	 */
	public static Map<String, String> parseQueryFromUrl(String url) throws URISyntaxException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = new URI(url).getRawQuery();
		if (query == null) return params;
		for (String part : query.split("&")) {
			if (part.length() == 0) continue;
			String[] kv = part.split("=", 2);
			params.put(RequestUtil.decodeURIComponent(kv[0]), kv.length > 1 ? RequestUtil.decodeURIComponent(kv[1]) : "");
		}
		return params;
	}
}
