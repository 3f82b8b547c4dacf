/*
 * Declares a single entry point that takes a servlet request and response and returns a pair of a
 * string and a map of values.
 */
package org.welvavio.common.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;

public interface IRequestDispatcher {
	
	Pair<String, Map<String, Object>> dispatch(HttpServletRequest req, HttpServletResponse resp);
}
