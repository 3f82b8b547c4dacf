/*
 * Serves SVG-based imagery at two exact paths: svgpath.png renders a pattern, and svg.png renders
 * a path with a color and weight. Any other URI gets no output from this method.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

class ImageryServlet extends HttpServlet {
	private static final long serialVersionUID = 0l;

	private ImageryHandler imageryResponder;

	ImageryServlet(ImageryHandler imageryHandler) {
		this.imageryResponder = imageryHandler;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if("/resource/imagery/svgpath.png".equals(request.getRequestURI())) {
			imageryResponder.handleSVGPatternRequest(response, request.getParameter("pattern"));
		} else if("/resource/imagery/svg.png".equals(request.getRequestURI())) {
			// weight must be an integer string; a missing or non-numeric value throws
			// NumberFormatException before the handler is called.
			imageryResponder.handleSVGPathRequest(response, request.getParameter("path"), request.getParameter("color"), Integer.parseInt(request.getParameter("weight"))); 
		}
	}
}
