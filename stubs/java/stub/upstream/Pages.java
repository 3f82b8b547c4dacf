/*
 * Stand-in for the upstream server's browser pages that the app opens: sign-in for device linking
 * (/app/activate/mobile, which ends by sending the browser to the app's login redirect with "code"
 * and "name"), the signed team sign-up entry (/account/signaturelogin) and the team join page it
 * leads to (/group/<id>/signup/<code>), and the shared map, map QR code and track pages.
 */
package stub.upstream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import stub.upstream.Store.Account;
import stub.upstream.Store.ApiError;
import stub.upstream.Store.Credential;
import stub.upstream.Store.Item;

class Pages {
	/** Where sign-in sends the browser back to the app (override with -Dupstream.appRedirect=...). */
	static final String APP_REDIRECT = System.getProperty("upstream.appRedirect", "welvavio://login");

	private final UpstreamServer server;
	private final Store store;

	Pages(UpstreamServer server, Store store) {
		this.server = server;
		this.store = store;
	}

	/** Serves the page for the path segments; false when there is none. */
	boolean handle(HttpServletRequest req, HttpServletResponse resp, String[] s) throws IOException {
		String path = req.getRequestURI();
		boolean post = "POST".equals(req.getMethod());
		if (path.equals("/app/activate/mobile")) {
			if (post) activate(req, resp);
			else page(resp, 200, "Sign in", signInForm(req, null));
		} else if (path.equals("/account/signaturelogin")) {
			Credential c;
			try {
				c = server.verify(req);
			} catch (ApiError e) {
				page(resp, 401, "Sign-in failed", "<p>" + esc(e.getMessage()) + "</p>");
				return true;
			}
			JsonObject body = UpstreamServer.payload(req);
			String redirect = Store.str(body, "redirect", "/");
			HttpSession session = req.getSession(true);
			session.setAttribute("account", c.accountId);
			session.setAttribute("app", body.has("app") && body.get("app").getAsBoolean());
			resp.sendRedirect(redirect.startsWith("/") && !redirect.startsWith("//") ? redirect : "/");
		} else if (s.length == 4 && s[0].equals("group") && s[2].equals("signup")) {
			join(req, resp, s[1], s[3], post);
		} else if ((s[0].equals("m") || s[0].equals("mapqrcode")) && (s.length == 2 || s.length == 3)) {
			String code = s[1].toUpperCase(), access = s.length == 3 ? s[2].toUpperCase() : null;
			Item map = store.object(Store.MAP, code);
			boolean readable = map != null && !map.deleted && (store.mapPermission(null, code) >= 10 || (access != null && store.accessCodes.containsKey(code + "/" + access)));
			if (map == null || map.deleted) page(resp, 404, "Not found", "<p>No map " + esc(code) + ".</p>");
			else if (s[0].equals("mapqrcode")) UpstreamServer.send(resp, 200, "image/bmp", Tiles.qr(UpstreamServer.base(req) + "/m/" + code + (access == null ? "" : "/" + access)));
			else if (!readable) page(resp, 403, "Protected map", "<p>This map needs an access code.</p>");
			else mapPage(resp, map);
		} else if (s[0].equals("t") && s.length == 2) {
			Item track = store.object("UserTrack", s[1].toUpperCase());
			if (track == null || track.deleted) page(resp, 404, "Not found", "<p>No track " + esc(s[1]) + ".</p>");
			else {
				JsonObject g = track.feature.getAsJsonObject("geometry");
				JsonArray coords = g == null ? new JsonArray() : g.getAsJsonArray("coordinates");
				page(resp, 200, Store.str(Store.props(track.feature), "title", track.code), "<p>Track " + track.code + " with " + (coords == null ? 0 : coords.size()) + " points.</p>");
			}
		} else {
			return false;
		}
		return true;
	}

	private void activate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getParameter("name"), joinGroup = req.getParameter("joinGroup"), joinCode = req.getParameter("joinCode");
		Account account;
		if ("true".equals(req.getParameter("guest")) && req.getParameter("email") == null) {
			if (joinGroup == null || store.groups.get(joinGroup) == null) { page(resp, 400, "Sign in", signInForm(req, "Guests can only join a team.")); return; }
			account = store.createGuest(name);
		} else {
			account = store.accountByEmail(req.getParameter("email") == null ? "" : req.getParameter("email"));
			if (account == null || account.password == null || !account.password.equals(req.getParameter("password"))) {
				page(resp, 401, "Sign in", signInForm(req, "Wrong e-mail or password."));
				return;
			}
		}
		if (joinGroup != null && !store.joinGroup(account.id, joinGroup, joinCode)) { page(resp, 400, "Sign in", signInForm(req, "The team join code is not valid.")); return; }
		String device = name == null || name.isEmpty() ? "Device" : name;
		String code = store.startActivation(account.id, device);
		String target = req.getParameter("redirect");
		if (target == null || !target.matches("https?://(localhost|127\\.0\\.0\\.1)(:\\d+)?/.*")) target = APP_REDIRECT;
		resp.sendRedirect(target + (target.contains("?") ? "&" : "?") + "code=" + enc(code) + "&name=" + enc(device));
	}

	private String signInForm(HttpServletRequest req, String error) {
		StringBuilder sb = new StringBuilder(error == null ? "" : "<p class=error>" + esc(error) + "</p>");
		sb.append("<form method=post action=\"/app/activate/mobile\">");
		for (String k : new String[] { "name", "joinGroup", "joinCode", "redirect" })
			if (req.getParameter(k) != null) sb.append("<input type=hidden name=").append(k).append(" value=\"").append(esc(req.getParameter(k))).append("\">");
		sb.append("<p>Linking <b>").append(esc(req.getParameter("name") == null ? "this device" : req.getParameter("name"))).append("</b></p>");
		sb.append("<p><label>E-mail <input name=email type=email></label></p><p><label>Password <input name=password type=password></label></p>");
		sb.append("<p><button type=submit>Sign in</button></p></form>");
		if ("true".equals(req.getParameter("guest")) && req.getParameter("joinGroup") != null) {
			sb.append("<form method=post action=\"/app/activate/mobile\"><input type=hidden name=guest value=true>");
			for (String k : new String[] { "name", "joinGroup", "joinCode", "redirect" })
				if (req.getParameter(k) != null) sb.append("<input type=hidden name=").append(k).append(" value=\"").append(esc(req.getParameter(k))).append("\">");
			sb.append("<p><button type=submit>Continue as guest</button></p></form>");
		}
		return sb.toString();
	}

	/** Team join page behind signaturelogin: the signed-in account joins with the code; the app hears of it through nativeBridge. */
	private void join(HttpServletRequest req, HttpServletResponse resp, String groupId, String joinCode, boolean post) throws IOException {
		HttpSession session = req.getSession(false);
		String accountId = session == null ? null : (String) session.getAttribute("account");
		Store.Group g = store.groups.get(groupId);
		String team = g == null ? null : store.accounts.get(g.accountId).title;
		if (accountId == null) page(resp, 401, "Join team", bridge("onError", "Please sign in first."));
		else if (g == null || !g.joinCode.equalsIgnoreCase(joinCode)) page(resp, 404, "Join team", bridge("onError", "This team link is not valid."));
		else if (!post) page(resp, 200, "Join " + team, "<form method=post><p>Join <b>" + esc(team) + "</b>?</p><button type=submit>Join</button>"
				+ " <button type=button onclick=\"if(window.nativeBridge)nativeBridge.onCancel()\">Cancel</button></form>");
		else {
			store.joinGroup(accountId, groupId, joinCode);
			page(resp, 200, "Joined " + team, "<p>You joined " + esc(team) + ".</p>" + bridge("onSuccess", null));
		}
	}

	private static String bridge(String call, String message) {
		return (message == null ? "" : "<p>" + esc(message) + "</p>") + "<script>if(window.nativeBridge)nativeBridge." + call + "("
				+ (message == null ? "" : "'" + message.replace("'", "\\'") + "'") + ");</script>";
	}

	private void mapPage(HttpServletResponse resp, Item map) throws IOException {
		StringBuilder sb = new StringBuilder("<ul>");
		int n = 0;
		synchronized (store) {
			for (Map.Entry<String, Item> e : store.mapObjects.get(map.code).entrySet()) {
				if (e.getValue().deleted) continue;
				JsonElement title = Store.props(e.getValue().feature).get("title");
				sb.append("<li>").append(esc(e.getValue().type)).append(": ").append(esc(title == null || title.isJsonNull() ? e.getValue().code : title.getAsString())).append("</li>");
				n++;
			}
		}
		page(resp, 200, Store.str(Store.props(map.feature), "title", map.code), "<p>Map " + map.code + " with " + n + " objects.</p>" + sb + "</ul>");
	}

	private static void page(HttpServletResponse resp, int status, String title, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		UpstreamServer.send(resp, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
