/*
 * Answers GET /view by rendering the "/sightline" view through JSPBaseServlet.respond with an
 * empty model map.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.compatibility.ComponentMap;

class SightlineServlet extends JSPBaseServlet {
	private static final long serialVersionUID = 0L;

	SightlineServlet(ComponentMap components) { super(components); }

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		respond(response, "/sightline", new HashMap<>());
	}

}
