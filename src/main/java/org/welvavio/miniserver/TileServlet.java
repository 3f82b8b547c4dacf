package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.common.imaging.ImageryHandler;

public class TileServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	private ImageryHandler imageryResponder; 

	public TileServlet(ImageryHandler imageryResponder) {
		this.imageryResponder = imageryResponder;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String[] path = request.getRequestURI().split("/");
		String alias = path[2];
		int z = Integer.parseInt(path[3]);
		int x = Integer.parseInt(path[4]);
		
		String tmp = path[5].replaceAll(".png", "");
		boolean hidpi = false;
		if(tmp.indexOf("@2x") > 0) {
			hidpi = true;
			tmp = tmp.replace("@2x", "");
		}
		int y = Integer.parseInt(tmp);
		
		String ids = request.getParameter("layers");
		// Dark mode is on only when ctdarkmode is exactly "true".
		boolean dark = "true".equals(request.getParameter("ctdarkmode"));
		
		imageryResponder.handleTileRequest(request, response, alias, ids, dark, z, x, y, 1f, hidpi);
	}
}
