/*
 * Defines an HTTP client contract in which each call returns the response body paired with its
 * status code. postStringToJson builds on postString and parses the body through the runtime JSON
 * provider.
 */
package org.welvavio.common.util;

import java.io.IOException;
import java.util.Map;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public abstract class HttpClient {
	public abstract Pair<String, Integer> postString(String url, Map<String, String> headers, String body) throws IOException;
	public abstract Pair<String, Integer> getString(String url, Map<String, String> headers) throws IOException;
	public abstract Pair<String, Integer> delete(String url, Map<String, String> headers) throws Exception;
	public abstract Pair<String, Integer> put(String url, Map<String, String> headers) throws Exception;
	public abstract Pair<String, Integer> put(String url, Map<String, String> headers, String body) throws Exception;
	
	public Pair<IJSONObject, Integer> postStringToJson(String url, Map<String, String> headers, String body) throws IOException {
		Pair<String, Integer> response = postString(url, headers, body);
		// The body is parsed whatever the status, so a 4xx or 5xx error body also goes to the JSON
		// provider.
		return new Pair<IJSONObject, Integer>(RuntimeProperties.getJSONProvider().getJSONObject(response.getFirst()), response.getSecond());		
	}
}
