/*
 * Fetches remote URLs over HTTP and returns the content as a stream, as a copy into an output
 * stream, as a regex-rewritten text copy, or as a byte array. Every fetch goes through one opener,
 * which treats 403 and 404 as a missing resource and returns null for them. Byte fetches are kept
 * in the cache under "url-" plus the URL. Failed fetches are also kept there, with an expiry.
 */
package org.welvavio.base.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.Nullable;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLRequestProvider {

	@Autowired
	private CacheProvider cacheProvider;

	public URLRequestProvider() {}
	public URLRequestProvider(ComponentMap components) {
		this.cacheProvider = components.get(CacheProvider.class);
	}

	/**
	 * Request properties are set before the timeouts. The connect timeout is 2000 ms, and the read
	 * timeout is 30000 ms upstream or 15000 ms otherwise. Reading the response code sends the
	 * request.
	 */
	private InputStream getRemoteStreamInternal(String url, Map<String, String> requestProperties) throws IOException {
		HttpURLConnection c = RequestUtil.open(url);
		if(requestProperties != null) {
			for(Map.Entry<String, String> propertyPair : requestProperties.entrySet()) {
				c.setRequestProperty(propertyPair.getKey(), propertyPair.getValue());
			}
		}
		c.setConnectTimeout(2000);
		c.setReadTimeout(RuntimeProperties.isUpstream() ? 30000 : 15000);

		int responseCode = c.getResponseCode();
		if (responseCode == 403 || responseCode == 404) {
			c.disconnect();
			return null;
		}
		return c.getInputStream();
	}

	/**
	 * URLs with the checked prefix get up to three attempts, and any other URL gets one. If no
	 * attempt returns a stream but one threw, the last exception is rethrown. So a failure on the
	 * first attempt followed by a 404 still throws.
	 */
	public InputStream getRemoteStream(String url, Map<String, String> requestProperties) throws IOException {
		InputStream is = null;
		IOException exception = null;
		try {
			is = getRemoteStreamInternal(url, requestProperties);
		} catch(IOException e) {
			exception = e;
		}
		if (is == null && url.startsWith("https://gibs.earthdata.nasa")) { // second attempt for gibs
			try {
				is = getRemoteStreamInternal(url, requestProperties);
			} catch(IOException e) {
				exception = e;
			}
		}
		if (is == null && url.startsWith("https://gibs.earthdata.nasa")) { // third attempt for gibs
			try {
				is = getRemoteStreamInternal(url, requestProperties);
			} catch(IOException e) {
				exception = e;
			}
		}
		if (is == null && exception != null) {
			throw exception;
		}
		return is;
	}

	public boolean getRemoteStream(String url, Map<String, String> requestProperties, OutputStream os) throws IOException {
		InputStream is = getRemoteStream(url, requestProperties);
		if(is == null) return false;
		IOUtils.copy(is, os);
		is.close();
		return true;
	}

	public boolean getRemoteStream(String url, Map<String, String> requestProperties, OutputStream os, String regex, String replacement) throws IOException {
		// Lines are decoded with the platform default charset and rewritten one at a time. A
		// pattern therefore cannot match across line breaks, and every line ending becomes the
		// platform separator.
		if(regex == null && replacement == null) return getRemoteStream(url, requestProperties, os);
		InputStream is = getRemoteStream(url, requestProperties);
		if(is == null) return false;
		InputStreamReader is_reader = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(is_reader);
		PrintWriter writer = new PrintWriter(os);
		String line;
		while ((line=reader.readLine())!=null) {
			writer.println(line.replaceAll(regex, replacement));
		}
		reader.close();
		writer.close();
		is_reader.close();
		is.close();
		return true;
	}

	public Nullable<Serializable> getRemoteBytesFromCache(String url) {
		return cacheProvider.get("url-" + url);
	}

	public void setRemoteBytesInCache(String url, byte[] bytes) {
		cacheProvider.set("urlbytes", "url-" + url, bytes);
	}

	public byte[] getRemoteBytes(String url, int limit, boolean cache) throws IOException {
		Nullable<Serializable> cached = getRemoteBytesFromCache(url);
		// A non-null wrapper counts as a hit even when it holds null, so a URL that recently
		// failed returns null without a new request.
		if(cached != null) {
			return (byte[]) cached.get();
		}
		byte[] bytes = null;
		InputStream is = null;
		try {
			is = getRemoteStream(url, null);
			if(is != null) {
				bytes = IOUtil.toByteArray(is, limit);
			}
		} finally {
			if(is != null) IOUtils.closeQuietly(is);
		}
		// A successful result is stored only when cache is true. A null result is always stored
		// with a 600 expiry argument, so the failure is retried once it expires.
		if(cache && bytes != null)
			cacheProvider.set("urlbytes", "url-" + url, bytes);
		else if(bytes == null)
			cacheProvider.set("urlbytes", "url-" + url, bytes, 600);

		return bytes;
	}
}
