/*
 * Implements the HTTP client with HttpURLConnection. Every verb funnels into doRequest, which sets
 * the method and headers, writes an optional body, sends the request, and returns the response
 * text with its status.
 */
package org.welvavio.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class HttpClientImpl extends HttpClient {

	@Override
	public Pair<String, Integer> postString(String url, Map<String, String> headers, String body) throws IOException {
		return doRequest("POST", url, headers, body);
	}

	@Override
	public Pair<String, Integer> getString(String url, Map<String, String> headers) throws IOException {
		return doRequest("GET", url, headers, null);
	}

	@Override
	public Pair<String, Integer> put(String url, Map<String, String> headers) throws Exception {
		return put(url, headers, null);
	}
	
	@Override
	public Pair<String, Integer> put(String url, Map<String, String> headers, String body) throws Exception {
		return doRequest("PUT", url, headers, body);
	}	
	
	@Override
	public Pair<String, Integer> delete(String url, Map<String, String> headers) throws Exception {
		return doRequest("DELETE", url, headers, null);
	}

	private Pair<String, Integer> doRequest(String method, String url, Map<String, String> headers, String body) throws IOException {
		// Null headers are treated as an empty map.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		for (String key: headers.keySet()) {
			conn.setRequestProperty(key, headers.get(key));
		}
		// Output is enabled only for a non-null body, so GET, DELETE and the two-argument put send
		// none.
		if (body != null) {
			conn.setDoOutput(true);
			// The writer uses the platform default charset, and no Content-Type is added unless
			// the caller's headers supply one.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(body);
			wr.flush();
		}
		// This call sends the request and reads the status; connection failures surface here as
		// IOException.
		int status = conn.getResponseCode();
		InputStream is;
		// Statuses below 300 read the normal stream; the rest read the error stream, which can be
		// null when the server sent no body.
		if (status < 300) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}
		String inputBody = "";
		if (is != null) {
			try {
				// IOUtils.toString without a charset decodes with the platform default.
				inputBody = IOUtils.toString(is);
			} finally {
				is.close();
			}
		}
		// When neither stream exists, the body is the empty string.
		return new Pair<String, Integer>(inputBody, status);
	}
	
}
