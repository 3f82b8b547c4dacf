/*
 * Routes HTTP requests to ElevationHandler by the third segment of the request path. Path segments
 * and query parameters are parsed into the typed arguments each handler takes. The handler writes
 * the response directly, so dispatch returns null in every case.
 */
package org.welvavio.common.dem;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.IRequestDispatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DEMRequestDispatcher implements IRequestDispatcher {

	@Autowired
	private ElevationHandler elevationHandler;
	
	public DEMRequestDispatcher() {
	}
	
	public DEMRequestDispatcher(ElevationHandler elevationHandler) {
		this.elevationHandler = elevationHandler;
	}

	@Override
	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response) {
		// The URI starts with "/", so parts[0] is empty. For "/x/viewtile/10/200/300.png",
		// parts[2] is "viewtile" and parts[3..5] are "10", "200" and "300.png".
		String parts[] = request.getRequestURI().split("/");
		// A segment matching no case writes nothing to the response.
		switch(parts[2]) {
		case "pointstats":
			elevationHandler.handleDEMRequest(response, RuntimeProperties.getJSONProvider().getJSONObject(request.getParameter("json")));
			break;
		case "sunpoint":
			elevationHandler.handleSunpointRequest(response, request.getParameter("ll"));
			break;
		case "viewtile":
			// z, x and y come from the path, with ".png" stripped from the last segment. location,
			// alt, texture and q come from query parameters.
			elevationHandler.handleSightlineTileRequest(response, Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5].replaceAll(".png", "")), request.getParameter("location"), Integer.parseInt(request.getParameter("alt")), request.getParameter("texture"), Integer.parseInt(request.getParameter("q")));
			break;
		case "viewid":
			elevationHandler.handleSightlineIdentifyRequest(response, request.getParameter("ll"), Integer.parseInt(request.getParameter("e")), request.getParameter("lookat"));
			break;
		case "visible":
			String start = request.getParameter("start");
			// A missing or empty start parameter means the list starts from 0.
			if (start == null || start.length() == 0) start = "0";
			elevationHandler.handleVisiblePointRequest(response, request.getParameter("ll"), Double.parseDouble(request.getParameter("e")), Integer.parseInt(start));
			break;
		}
		return null;
	}

}
