/*
 * Prepares each request before the rest of the servlet chain: it defaults request and response
 * encodings to UTF-8, optionally logs the URL, and fills RequestProperties from the request.
 * Handlers run inside chain.doFilter, so the values they read from RequestProperties are set here
 * first. verboseLog and metrics are static and shared by every filter instance.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.MetricReporting;

public class RequestPropertyFilter implements Filter {
	
	public static boolean verboseLog = false;
	public static MetricReporting metrics = null;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// The encoding is set before anything reads parameters, since the container decodes them
		// with the encoding in effect at that time.
		if(request.getCharacterEncoding() == null) request.setCharacterEncoding("UTF-8");
		if(verboseLog) {
			if(request instanceof HttpServletRequest) {
				String url = ((HttpServletRequest) request).getRequestURL().toString();
				String queryString = ((HttpServletRequest)request).getQueryString();
				// Metrics receive only URLs containing /map.html or /m/, matched
				// case-insensitively, while every URL is printed when verbose logging is on.
				if(metrics != null && (url.toLowerCase().contains("/map.html") || url.toLowerCase().contains("/m/"))) {
					metrics.log("Jetty request: " + url + (queryString == null ? "" : "?" + queryString));
				}
				System.out.println("HTTP " + url + "?" + queryString);
			} else {
				System.out.println("doFilter non-HTTP request");
			}
		}
		HttpServletRequest servletRequest = (HttpServletRequest) request;
		// reset per-thread request state before handling this request
		RequestProperties.setTenant(null);
		RequestProperties.setTenantPermission(0);
		RequestProperties.setActingAccount(null);

		// In app mode the session id is the fixed "app"; otherwise it comes from the _ssid cookie,
		// the last one winning if several are sent, and stays null without it.
		RequestProperties.setSSID(null);
		if(RuntimeProperties.isApp()) {
			RequestProperties.setSSID("app");
		} else {
			Cookie[] cookies = servletRequest.getCookies();
			if(cookies != null) {
				for(Cookie cookie : cookies) {
					if("_ssid".equals(cookie.getName())) RequestProperties.setSSID(cookie.getValue());
				}
			}			
		}
		// Server name, port and scheme come from this request, though RequestProperties may still
		// override name and port from configuration.
		RequestProperties.setServerName(servletRequest.getServerName());
		RequestProperties.setServerPort(servletRequest.getServerPort());
		RequestProperties.setHttps("https".equals(servletRequest.getScheme()));
		
		response.setCharacterEncoding("UTF-8");
		
		// Exceptions from the chain are printed, preferring the cause's trace, and are then
		// rethrown so the container can report them.
		try {
			chain.doFilter(request, response);
		} catch(Exception e) {
			System.out.println("RequestPropertyFilter handling uncaught exception:");
			if(e.getCause() != null ) {
				e.getCause().printStackTrace();
			} else {
				e.printStackTrace();
			}
			throw e;
		}
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}

}
