/*
 * Answers geodata requests, handling GET and POST identically. Each request initializes request
 * properties without a tenant, then parses the "json" parameter with the configured JSON provider.
 * For a form-encoded POST, the servlet API reads that parameter from the body. The parsed object
 * goes to the geo handler together with the request and response, and the handler writes the
 * reply.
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

class GeodataV1Servlet extends HttpServlet {
	private static final long serialVersionUID = 0l;

	private DownstreamGeoHandler geoHandler; 
	private AdminService admin;

	GeodataV1Servlet(ComponentMap components, DownstreamGeoHandler geoHandler) {
		this.geoHandler = geoHandler;
		this.admin = components.get(AdminService.class);
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Sets request properties before parsing and dispatch, as doPost also does.
		admin.initRequestProperties(request, null);
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		geoHandler.handleGeodataRequest(request, response, json);	
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		admin.initRequestProperties(request, null);
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json"));
		geoHandler.handleGeodataRequest(request, response, json);
	}

}
