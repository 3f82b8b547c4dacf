/*
 * Renders simple JSP-style templates without a JSP engine. respond loads "<name without its first
 * character>.jsp" from the ResourceProvider and replaces the head include with generated head
 * markup. It then strips JSP tags and c:if / c:forEach blocks, fills ${key} placeholders from the
 * parameters, blanks any left over and writes UTF-8 HTML. Subclasses obtain the template name and
 * parameters from a handler or dispatcher and call respond.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ResourceProvider;

abstract class JSPBaseServlet extends HttpServlet {

	private static final long serialVersionUID = 0l;

	private ResourceProvider resourceProvider;
	private ServerInfo serverInfo;
	
	JSPBaseServlet(ComponentMap components) {
		this.resourceProvider = components.get(ResourceProvider.class);
		this.serverInfo = components.get(ServerInfo.class);
	}

	/**
	 * Head is identical for all pages. Two optional params, appstate and preload, are
	 * written into the page script. If either of the parameters are null/missing,
	 * it will be silently ignored.
	 */
	private String getHead(Map<String, Object> parameters) {
		String head = "";
		head = head + "<meta charset=\"utf-8\">";
		// The toString of the server info attribute map is inlined as a script literal assigned to
		// welvavio.
		head = head + "<script type=\"text/javascript\">welvavio=" + this.serverInfo.getAttrMap(false).toString() + ";";
		head = head + "if(typeof org == \"undefined\") org = new Object();";
		head = head + "org.welvavio = org.welvavio || {};";
		// preload and appstate are written into the script unquoted, so their values must already
		// be valid script expressions.
		if(parameters != null && parameters.keySet().contains("preload")) {
			head = head + "org.welvavio.preload = " + parameters.get("preload") + ";";
		}
		if(parameters != null && parameters.keySet().contains("appstate")) {
			head = head + "org.welvavio.appstate = " + parameters.get("appstate") + ";";
		}
		head = head + "</script>\n";

		// The browser cache timestamp is part of the script URL, so a new value gives main.js a
		// new URL.
		head = head + "<script src=\"/static/js/main.js?ts=" + RuntimeProperties.getBrowserCacheTS() + "\"></script>";
		head = head + "<link rel=\"stylesheet\" href=\"/static/css/main.css\">";
		head = head + "<link rel=\"stylesheet\" href=\"/static/css/AppBase-Native.css\">";
		
		return head;
	}
	
	protected void respond(HttpServletResponse response, String name, Map<String,Object> parameters) {
		// The first character is dropped: "/map" loads "map.jsp".
		String content = resourceProvider.getString(name.substring(1) + ".jsp");

		// Only this exact directive text is expanded; any other spelling is then erased by the
		// stripping below. The head must be inserted before stripping, or the include would be
		// removed.
		if(content.indexOf("<%@include file=\"head.jsp\" %>") >= 0) {
			content = content.replace("<%@include file=\"head.jsp\" %>",getHead(parameters));
		}
		// Without (?s), this removes only tags that fit on one line. The c:if and c:forEach blocks
		// below are removed along with everything inside them, even across lines.
		content = content.replaceAll("<%.*?%>", "");
		content = content.replaceAll("(?s)<c:if.*?\\/c:if>", "");
		content = content.replaceAll("(?s)<c:forEach.*?\\/c:forEach>", "");

		// Unlike getHead, this loop reads parameters without a null check, so callers must pass a
		// map. quoteReplacement keeps "$" and "\" in values literal: the value "A$1" appears as
		// "A$1".
		for(String key : parameters.keySet()) {
			Object object = parameters.get(key);
			// A null value leaves its placeholder, which the next step blanks.
			if(object == null) continue;
			content = content.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(object.toString()));
		}
		// Any ${...} still present, including placeholders with no parameter, becomes empty.
		content = content.replaceAll("\\$\\{.*?\\}", "");
		response.setContentType("text/html");
		try {
			response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
