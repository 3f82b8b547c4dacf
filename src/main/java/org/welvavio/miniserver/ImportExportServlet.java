/*
 * Handles imports posted to "/<segment>/in", optionally followed by a tenant segment. In a
 * multipart upload, parts named "files" become (file name, bytes) pairs and every other part
 * becomes a string field of the state object. Any other body is read as Base64 text, decoded into
 * a single GPX file and imported without a frame. Both paths end in handleImportRequest; any other
 * action falls back to HttpServlet's doPost.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.admin.DownstreamCollaborativeMapHandler;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;

class ImportExportServlet extends JSPBaseServlet {

	/**
	 * Passed to Jetty through a request attribute below so that getParts can parse the upload.
	 */
	private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement("");
	
	private final CollaborativeMapHandler handler;
	private final AdminService admin;

	ImportExportServlet(ComponentMap components) {
		super(components);
		this.handler = new DownstreamCollaborativeMapHandler(components);
		this.admin = components.get(AdminService.class);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String[] uri = request.getRequestURI().split("/");
		// For "/import/in", the segments are ["", "import", "in"] and the action is "in". A URI
		// with fewer segments throws.
		String action = uri[2];
		switch (action) {
			case "in" : {
				String mime = request.getContentType();
				boolean includeFrame = true;
		
				IJSONObject stateObj = RuntimeProperties.getJSONProvider().getJSONObject();
				// Starts with an empty gpx array; a form part named "gpx" would replace it with a
				// string.
				stateObj.put("gpx", RuntimeProperties.getJSONProvider().getJSONArray());
				
				Pair<String, byte[]>[] files;
				if(mime != null && mime.startsWith("multipart/")) {
					// The tenant is the fourth segment: "/import/in/abc" gives "abc", and
					// "/import/in" gives null. Only this multipart path initializes request
					// properties.
					admin.initRequestProperties(request, uri.length == 3 ? null : uri[3]);
					// Must be set before getParts is called below.
					request.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);

					List<Pair<String,byte[]>> fileList = new ArrayList<>();
					for(Part part : request.getParts()) {
						InputStream stream = part.getInputStream();
						if(part.getName().equals("files")) {
							fileList.add(new Pair<>(part.getSubmittedFileName(), IOUtils.toByteArray(stream)));
						} else {
							String value = IOUtils.toString(stream);
							stateObj.put(part.getName(), value);
						}
						stream.close();
					}
					files = fileList.toArray(new Pair[0]);
				} else {
					InputStreamReader in = new InputStreamReader(request.getInputStream());
					String base64 = IOUtils.toString(in);
					in.close();
					// If decoding throws, the exception is ignored and files[0] stays null when it
					// is passed to the handler.
					files = new Pair[1];
					try {
						files[0] = new Pair<>("file", Base64.decode(base64));
					} catch (Base64DecoderException e) { } // no-op
					stateObj.put("format", "gpx");
					includeFrame = false;
				}
				handler.handleImportRequest(response, stateObj.toString(), files, includeFrame);
				break;
			}
			default : {
				// HttpServlet's default doPost reports the method as unsupported.
				super.doPost(request, response);
			}
		}
	}
}
