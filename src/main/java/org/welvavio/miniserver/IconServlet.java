/*
 * Serves icons described by the "cfg" request parameter. The hidpi flag, fixed at construction,
 * makes every request use scale factor 2 instead of 1.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

class IconServlet extends HttpServlet {
	
	private static final long serialVersionUID = 0l;

	private boolean hidpi = false;
	
	private ImageryHandler imageryResponder;

	IconServlet(ImageryHandler imageryHandler, boolean hidpi) {
		this.imageryResponder = imageryHandler;
		this.hidpi = hidpi;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String cfg = request.getParameter("cfg");
		imageryResponder.handleIconRequest(response, cfg, hidpi ? 2 : 1);
	}
	
}
