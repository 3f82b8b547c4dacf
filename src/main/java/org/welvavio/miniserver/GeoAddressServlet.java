/*
 * Answers address lookups. Each GET sets request properties without a tenant, parses the "json"
 * request parameter with the configured JSON provider, and passes the object to the geo handler,
 * which writes the response.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.offline.DownstreamGeoHandler;

class GeoAddressServlet extends HttpServlet {
	private static final long serialVersionUID = 0l;

	private DownstreamGeoHandler geoHandler; 
	private AdminService admin;
	
	GeoAddressServlet(ComponentMap components, DownstreamGeoHandler geoHandler) {
		this.geoHandler = geoHandler;
		this.admin = components.get(AdminService.class);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Runs before the handler, so request-scoped properties are already set when the handler
		// reads them.
		admin.initRequestProperties(request, null);
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		geoHandler.handleAddressRequest(response, json);
	}
}
