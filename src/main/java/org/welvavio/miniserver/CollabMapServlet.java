/*
 * Serves collaborative map pages and map creation for the mini server. GET takes the tenant id
 * from the second path segment, initializes request properties for it, and asks the handler for a
 * template name and parameters. It then renders them through the base class's respond. POST
 * initializes request properties without a tenant and forwards the state and config form
 * parameters to the handler to create a map.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.DownstreamCollaborativeMapHandler;
import org.welvavio.compatibility.ComponentMap;

class CollabMapServlet extends JSPBaseServlet {

	private static final long serialVersionUID = 0l;
	
	private AdminService admin;
	private DownstreamCollaborativeMapHandler handler;
	
	CollabMapServlet(ComponentMap components, DownstreamCollaborativeMapHandler handler) {
		super(components);
		this.admin = components.get(AdminService.class);
		this.handler = handler;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// For "/map/abc", split gives ["", "map", "abc"], so index 2 is "abc". A URI with fewer
		// segments throws ArrayIndexOutOfBoundsException.
		String tid = request.getRequestURI().split("/")[2];
		admin.initRequestProperties(request, tid);
		Pair<String,Map<String, Object>> pair = handler.processShowCollabMapRequest(request, response, tid);
		// A null result means this servlet renders nothing.
		if(pair == null) return;
		String name = pair.getFirst();
		Map<String, Object> params = pair.getSecond();
		this.respond(response, name, params);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		admin.initRequestProperties(request, null);
		// state and config come straight from request parameters and are null when absent.
		handler.handleCreateMapRequest(response, request.getParameter("state"), request.getParameter("config"), false, request);
	}

}
