package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.welvavio.compatibility.SQLiteDAO;

/**
 * Opens the DAO on the request's thread before the chain runs and closes it afterwards, so each
 * request starts and ends with an empty per-thread object cache. Jetty builds it by class, so the
 * DAO is the one SQLiteDAO.getInstance() returns.
 */
public class SQLiteDBMiniSessionFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		SQLiteDAO dao = SQLiteDAO.getInstance();
		dao.open();
		try {
			chain.doFilter(request, response);
		} finally {
			dao.close();
		}
	}

	@Override
	public void destroy() {
	}

}
