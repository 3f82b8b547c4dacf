/*
 * Serves the main map page. Each GET initializes request properties without a tenant, lets the
 * handler choose the template name and parameters from the request, and renders them through
 * respond.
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

class MapServlet extends JSPBaseServlet {

	private static final long serialVersionUID = 0l;

	private AdminService admin;
	private DownstreamCollaborativeMapHandler handler;
	
	MapServlet(ComponentMap components, DownstreamCollaborativeMapHandler handler) {
		super(components);
		this.admin = components.get(AdminService.class);
		this.handler = handler;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		admin.initRequestProperties(request, null);

		// Unlike in CollabMapServlet, the result is used without a null check, so the handler must
		// return a pair here.
		Pair<String,Map<String,Object>> pair = handler.processShowMapRequest(request);
		
		String name = pair.getFirst();
		Map<String,Object> params = pair.getSecond();
		
		this.respond(response, name, params);
	}

}
