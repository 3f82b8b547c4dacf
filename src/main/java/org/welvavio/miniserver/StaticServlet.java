/*
 * Serves files under /static/ from the ResourceProvider, choosing the content type by file
 * extension. Unknown extensions and missing resources end the request with no body written.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ResourceProvider;

class StaticServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	private Logger logger = Logger.getLogger(StaticServlet.class);

	private HashMap<String,String> mimeTypes = new HashMap<String,String>();
	private ResourceProvider resourceProvider;
	
	StaticServlet(ComponentMap components) {
		resourceProvider = components.get(ResourceProvider.class);

		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".css", "text/css");
		mimeTypes.put(".js", "text/javascript");
		mimeTypes.put(".js.map", "application/octet-stream");
		mimeTypes.put(".svg", "image/svg+xml");
		mimeTypes.put(".png", "image/png");
	}

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// For example, "/static/app.js" becomes "/app.js", the id looked up in the provider.
		String id = request.getRequestURI().replaceFirst("/static/", "/");
		
		// HashMap order is undefined, but "a.js.map" ends only with ".js.map" and not ".js", so at
		// most one extension matches.
		String mimetype = null;
		for(String ext : mimeTypes.keySet())
			if(id.endsWith(ext))
				mimetype = mimeTypes.get(ext);
		// With no content type set, the default response is returned and nothing is logged.
		if(mimetype == null)
			return;

		byte[] data = resourceProvider.getBytes(id);
		
		if(data == null) {
			logger.warn("static resource " + id + " not found");
			return;
		}
		response.setContentType(mimetype);
		response.getOutputStream().write(data);
	}

}
