/*
 * Static helpers that percent-encode and decode URI components as UTF-8, and that open outbound
 * HTTP connections carrying the application's User-Agent header.
 */
package org.welvavio.common.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.welvavio.base.util.RuntimeProperties;

public class RequestUtil {

	private static Logger logger = Logger.getLogger(RequestUtil.class);
	
    public static String encodeURIComponent(String component) {
        try {
            // URLEncoder applies form encoding, so a space becomes "+", not "%20": "a b" gives
            // "a+b".
            return URLEncoder.encode(component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	logger.warn("UnsupportedEncodingException while trying to URLEncode export filename.  This should never, ever happen as Java explicity advises you to use UTF-8.");
        }
        // This is reached only if UTF-8 were unsupported, and the caller then gets null.
        return null;
    }
    
    public static String decodeURIComponent(String component) {
        try {
            // "+" decodes to a space, and a malformed "%" escape throws IllegalArgumentException,
            // which is not caught here.
            return URLDecoder.decode(component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	logger.warn("UnsupportedEncodingException while trying to URLEncode export filename.  This should never, ever happen as Java explicity advises you to use UTF-8.");
        }
        return null;    	
    }
    
    public static String encodeAttachmentFilename(String filename) {
    	// Characters other than letters, digits, dot and hyphen become underscores first, so
    	// encoding then changes nothing: "my report (1).pdf" gives "my_report__1_.pdf".
    	return encodeURIComponent(filename.replaceAll("[^a-zA-Z0-9.-]", "_"));
    }
	
	public static HttpURLConnection decorate(URLConnection conn) {
		conn.setRequestProperty("User-Agent", RuntimeProperties.getUserAgent());
		// Non-HTTP connections, such as file: URLs, fail here with ClassCastException.
		return (HttpURLConnection) conn;
	}
	
	public static HttpURLConnection open(String url) throws IOException {
		return decorate(new URL(url).openConnection());
	}
}
