/*
 * Passes a request on only when its URI starts with one of the comma-separated prefixes in the
 * welvavio.server.urlPrefixWhitelist runtime property, and answers 404 otherwise; an empty
 * property lets every request through.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.MetricReporting;
import org.springframework.stereotype.Component;

@Component
public class RequestURLFilter implements Filter {

	public static boolean verboseLog = false;
	public static MetricReporting metrics = null;
		
	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String path = ((HttpServletRequest) request).getRequestURI();
		// Read again on each request, not cached in init.
		String urlPrefixWhitelist = RuntimeProperties.getProperty("welvavio.server.urlPrefixWhitelist", "");
		if (urlPrefixWhitelist.length() == 0) {
			chain.doFilter(request, response);
			return;
		}
		
		// Prefixes are compared untrimmed and case-sensitively, so "/api" admits both "/api/users"
		// and "/apix".
		for(String urlPrefix : urlPrefixWhitelist.split(",")) {
			if(path.startsWith(urlPrefix)) {
				chain.doFilter(request, response);
				return;	
			}
		}
		((HttpServletResponse) response).setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}
}
