/*
 * Stand-in for the upstream account server the app links to (RuntimeProperties.getUpstreamServer()).
 * It answers the API endpoints the app calls, in the envelope {"status","timestamp","result"} and
 * with the HMAC-SHA256 request signature the app sends (key = Base64-decoded device key, text =
 * "<METHOD> <path>\n<expires>\n<json>"), keeps all state in memory (Store), computes tiles, zoom
 * trees and offline files (Tiles) and serves the browser pages (Pages). It listens on 127.0.0.1 only.
 *
 * Run: java stub.upstream.UpstreamServer [port]   (default 18181, 0 = any free port)
 */
package stub.upstream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stub.upstream.Store.ApiError;
import stub.upstream.Store.Credential;
import stub.upstream.Store.Item;

public class UpstreamServer {
	public static final int DEFAULT_PORT = 18181;
	/** Signed requests may not claim to expire more than this far ahead of the stand-in's clock. */
	static final long MAX_EXPIRY_AHEAD = 15 * 60000L;

	private final Store store = new Store();
	private final File dir;
	private final Tiles tiles;
	private final Server server;
	/** Download token to {file, expiry}; and bytes handed out per account for the quota. */
	private final Map<String, Object[]> downloads = new ConcurrentHashMap<>();
	private final Map<String, Long> signedBytes = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private UpstreamServer(int port) throws Exception {
		dir = Files.createTempDirectory("upstream-stand-in").toFile();
		tiles = new Tiles(store, dir);
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setMaxFormContentSize(64 << 20);
		context.addServlet(new ServletHolder(new Api()), "/*");
		server.setHandler(context);
		server.start();
	}

	/** Starts a stand-in on 127.0.0.1 (port 0 = any free port). */
	public static UpstreamServer start(int port) throws Exception {
		return new UpstreamServer(port);
	}

	public int getPort() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

	public String getUrl() { return "http://localhost:" + getPort(); }

	public Store getStore() { return store; }

	public Tiles getTiles() { return tiles; }

	public void stop() throws Exception {
		server.stop();
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) f.delete();
		dir.delete();
	}

	public static void main(String[] args) throws Exception {
		UpstreamServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("upstream stand-in listening on " + s.getUrl());
		s.server.join();
	}

	// ---- signature ----

	static String sign(String base64Key, String method, String path, long expires, String payload) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(base64Key), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal((method + " " + path + "\n" + expires + "\n" + payload).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks id/expires/signature/json of a signed request and returns its device credential;
	 * 401 for a missing, unknown or expired credential, a stale expiry or a wrong signature.
	 */
	Credential verify(HttpServletRequest req) {
		String id = req.getParameter("id"), expires = req.getParameter("expires"), signature = req.getParameter("signature");
		String json = req.getParameter("json") == null ? "" : req.getParameter("json");
		if (id == null || expires == null || signature == null) throw new ApiError(401, "request is not signed");
		Credential c = store.credential(id);
		long now = store.now();
		if (c == null) throw new ApiError(401, "unknown credentials");
		if (c.expires > 0 && c.expires < now) throw new ApiError(401, "credentials expired");
		long exp;
		try { exp = Long.parseLong(expires); } catch (NumberFormatException e) { throw new ApiError(401, "bad expiry"); }
		if (exp < now || exp > now + MAX_EXPIRY_AHEAD) throw new ApiError(401, "request expired or clock out of step");
		String path = req.getRequestURI();
		byte[] given = signature.getBytes(StandardCharsets.UTF_8);
		// The app signs the path before trimming a slash when the server URL ends with one (tile requests sign it without).
		for (String p : new String[] { path, path.substring(1) })
			if (MessageDigest.isEqual(given, sign(c.key, req.getMethod(), p, exp, json).getBytes(StandardCharsets.UTF_8))) return c;
		throw new ApiError(401, "signature mismatch");
	}

	static JsonObject payload(HttpServletRequest req) {
		String json = req.getParameter("json");
		if (json == null || json.isEmpty()) return new JsonObject();
		try {
			JsonElement e = JsonParser.parseString(json);
			if (e.isJsonObject()) return e.getAsJsonObject();
		} catch (RuntimeException e) {
			// reported below
		}
		throw new ApiError(400, "json must be an object");
	}

	static String base(HttpServletRequest req) {
		return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
	}

	void envelope(HttpServletResponse resp, int status, JsonElement result, String message) throws IOException {
		JsonObject out = new JsonObject();
		out.addProperty("status", status < 300 ? "ok" : "error");
		out.addProperty("timestamp", store.now());
		if (message != null) out.addProperty("message", message);
		if (result != null) out.add("result", result);
		send(resp, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpServletResponse resp, int status, String type, byte[] body) throws IOException {
		resp.setStatus(status);
		resp.setContentType(type);
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}

	static long num(String s) {
		try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new ApiError(400, "not a number: " + s); }
	}

	// ---- routes ----

	private class Api extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getRequestURI();
			String[] s = path.substring(1).split("/");
			try {
				if (path.startsWith("/api/")) {
					if (path.equals("/api/v1/activate")) {
						send(resp, 200, "application/json; charset=utf-8", store.activate(req.getParameter("code"), req.getParameter("id")).toString().getBytes(StandardCharsets.UTF_8));
						return;
					}
					Credential c = verify(req);
					JsonElement result = api(req, s, c, payload(req));
					if (result == null) throw new ApiError(404, "not found: " + req.getMethod() + " " + path);
					envelope(resp, 200, result, null);
				} else if (path.equals("/offline/boundedGlobalTiles")) {
					verify(req);
					JsonArray b = payload(req).getAsJsonArray("bounds");
					if (b == null || b.size() != 4) throw new ApiError(400, "bounds [w,s,e,n] needed");
					envelope(resp, 200, tiles.boundedTiles(new int[] { b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt(), b.get(3).getAsInt() }), null);
				} else if (s[0].equals("tile") && s.length >= 5) {
					tile(req, resp, s);
				} else if (s[0].equals("zoomtree") && s.length >= 2) {
					byte[] tree = tiles.zoomTree(s[1]);
					if (tree == null) { resp.sendError(404); return; }
					String etag = Tiles.md5(tree);
					resp.setHeader("ETag", "\"" + etag + "\"");
					if (("\"" + etag + "\"").equals(req.getHeader("If-None-Match"))) resp.setStatus(304);
					else send(resp, 200, "application/x-sqlite3", tree);
				} else if (s[0].equals("download") && s.length == 3) {
					Object[] d = downloads.get(s[1]);
					if (d == null || (Long) d[1] < store.now() || !((File) d[0]).getName().equals(s[2])) { resp.sendError(404); return; }
					resp.setContentType("application/x-sqlite3");
					resp.setContentLengthLong(((File) d[0]).length());
					try (InputStream in = Files.newInputStream(((File) d[0]).toPath()); OutputStream out = resp.getOutputStream()) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					}
				} else if (!new Pages(UpstreamServer.this, store).handle(req, resp, s)) {
					resp.sendError(404);
				}
			} catch (ApiError e) {
				// v1 errors carry no result (as BaseRequestHandler.respondJSONError writes them; syncMap relies on it),
				// v0 service errors carry {"error"} as result (as ApiServices.buildError; the trial screens read it)
				JsonObject error = new JsonObject();
				error.addProperty("error", e.getMessage());
				envelope(resp, e.status, path.startsWith("/api/v0/") ? error : null, e.getMessage());
			}
		}
	}

	/** One signed API call; null = no such endpoint. s holds the path segments after the leading slash. */
	private JsonElement api(HttpServletRequest req, String[] s, Credential c, JsonObject body) throws IOException {
		String m = req.getMethod(), path = req.getRequestURI(), me = c.accountId;
		boolean get = m.equals("GET"), post = m.equals("POST");
		if (s.length >= 4 && s[2].equals("acct")) {
			String acct = s[3];
			if (store.groupPermission(me, acct) < 10) throw new ApiError(403, "no access to account " + acct);
			if (get && s.length == 6 && s[4].equals("since")) {
				if (!acct.equals(me)) throw new ApiError(403, "only the signed-in account syncs");
				return store.since(acct, num(s[5]));
			}
			if (get && s.length == 6 && s[4].equals("mbtiles")) return mbtiles(req, s[5], acct, body);
			if (s.length < 5 || !Arrays.asList(Store.ACCOUNT_TYPES).contains(s[4])) return null;
			if (get && s.length == 6) {
				Item i = store.object(s[4], s[5]);
				if (i == null || !store.canSee(me, i)) throw new ApiError(404, s[4] + " " + s[5] + " not found");
				return i.feature;
			}
			if (post && s.length == 5) {
				if (store.groupPermission(me, acct) < 16) throw new ApiError(403, "no permission to add to account " + acct);
				if (s[4].equals(Store.MAP)) return store.pushMap(acct, null, body, body.has("state") ? body.getAsJsonObject("state") : null);
				return store.putObject(s[4], null, acct, body).feature;
			}
			return null;
		}
		if (s.length >= 5 && s[2].equals("map")) {
			String code = s[3];
			Item map = store.object(Store.MAP, code);
			if (map == null || map.deleted) throw new ApiError(404, "map " + code + " not found");
			int permission = store.mapPermission(me, code);
			if (get && s.length == 6 && s[4].equals("since")) {
				if (permission < 10) throw new ApiError(403, "no permission for map " + code);
				return store.mapSince(code, num(s[5]));
			}
			if (post && s.length == 5 && s[4].equals("AccessCode")) {
				int type = body.has("type") ? body.get("type").getAsInt() : 10;
				if (permission < 30 || type > permission) throw new ApiError(403, "no permission to share map " + code);
				if (type < 10) throw new ApiError(400, "bad access type");
				Store.AccessCode ac = store.newAccessCode(code, type);
				return Store.feature("CollaborativeMapAccessCode", ac.code, null, "type", ac.type, "mapId", code);
			}
			if (s.length == 6 && (post || m.equals("DELETE"))) {
				Item existing = store.mapObject(code, s[4], s[5]);
				boolean exists = existing != null && !existing.deleted;
				if (permission < (post ? (exists ? 16 : 12) : 20)) throw new ApiError(403, "no permission to change map " + code);
				if (post) store.putMapObject(code, s[4], s[5], body);
				else store.deleteMapObject(code, s[4], s[5]);
				return post ? store.mapObject(code, s[4], s[5]).feature : new JsonObject();
			}
			return null;
		}
		if (post && path.equals("/api/v1/mapauth")) return store.mapAuth(me, Store.str(body, "mapId", null), Store.str(body, "accountId", null), Store.str(body, "code", null));
		if (m.equals("DELETE") && s.length == 4 && s[2].equals("credential")) {
			store.revokeCredential(me, s[3]);
			return new JsonObject();
		}
		if (get && path.equals("/api/v1/geo/address")) {
			for (String k : new String[] { "q", "query", "address", "text", "name", "search" })
				if (Store.str(body, k, null) != null) return store.findPlaces(Store.str(body, k, null));
			throw new ApiError(400, "no query given");
		}
		if (s.length >= 4 && s[2].equals("geodata"))
			return s[3].equals("sharedLocations") ? store.sharedPositions(me) : Store.collection();
		if (get && s.length == 4 && s[2].equals("geoimage")) return geoImage(s[3]);
		if (post && path.equals("/api/v1/position/app")) {
			store.putPosition(c, body);
			return new JsonObject();
		}
		if (get && s.length == 4 && s[2].equals("shortlink")) {
			Item link = store.object("ShortLink", s[3]);
			if (link == null || link.deleted) throw new ApiError(404, "short link not found");
			String url = Store.str(Store.props(link.feature), "url", "/");
			JsonObject out = new JsonObject();
			out.addProperty("target", url.startsWith("/") ? base(req) + url : url);
			return out;
		}
		if (s.length >= 4 && s[1].equals("v0") && s[2].equals("trial")) {
			if (get && s.length == 4) {
				Store.Trial t = store.trials.get(s[3].toUpperCase());
				if (t == null) throw new ApiError(404, "Trial code not found");
				if (!"free".equals(store.accounts.get(me).featuresId)) throw new ApiError(400, "You already have an active subscription");
				return Store.feature("Trial", t.id, null, "planName", t.planName, "trialDays", t.days, "plan", t.plan);
			}
			if (post && s.length == 5 && s[4].equals("redeem")) {
				Store.Account a = store.redeemTrial(me, s[3]);
				JsonObject out = new JsonObject();
				out.addProperty("featuresId", a.featuresId);
				out.addProperty("subscriptionExpires", a.subscriptionExpires);
				return out;
			}
		}
		return null;
	}

	private JsonElement geoImage(String id) {
		Store.GeoImage gi = store.geoImages.get(id);
		if (gi == null) throw new ApiError(404, "geo image not found");
		double[] b = gi.bbox;
		JsonObject border = JsonParser.parseString("{\"type\":\"Polygon\",\"coordinates\":[[[" + b[0] + "," + b[1] + "],[" + b[0] + "," + b[3] + "],["
				+ b[2] + "," + b[3] + "],[" + b[2] + "," + b[1] + "],[" + b[0] + "," + b[1] + "]]]}").getAsJsonObject();
		JsonObject f = Store.feature("BackendGeoImage", gi.id, border, "title", gi.title, "description", "Computed survey sheet", "publisher", "Upstream stand-in",
				"maxZoom", gi.maxZoom, "created", gi.created, "downloadableSize", Tiles.estimateGeoImageBytes(gi));
		f.add("bbox", new com.google.gson.Gson().toJsonTree(b));
		return f;
	}

	/** mbtiles/quotawarning and mbtiles/sign {key}: a one-day download link for a file the stand-in builds. */
	private JsonElement mbtiles(HttpServletRequest req, String what, String acct, JsonObject body) throws IOException {
		String features = store.accounts.get(acct).featuresId;
		long quota = "free".equals(features) ? 0 : 32212254720L, used = signedBytes.getOrDefault(acct, 0L);
		JsonObject out = new JsonObject();
		if (what.equals("quotawarning")) {
			out.addProperty("used", used);
			out.addProperty("quota", quota);
			out.addProperty("warning", used >= quota * 0.9);
			return out;
		}
		if (!what.equals("sign")) return null;
		if (quota == 0) throw new ApiError(403, "offline data needs a subscription");
		File f = tiles.mbtiles(Store.str(body, "key", null));
		if (f == null) throw new ApiError(404, "no such file: " + Store.str(body, "key", null));
		if (used + f.length() > quota) throw new ApiError(403, "offline quota used up");
		signedBytes.merge(acct, f.length(), Long::sum);
		byte[] t = new byte[16];
		random.nextBytes(t);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
		downloads.put(token, new Object[] { f, store.now() + 86400000L });
		out.addProperty("url", base(req) + "/download/" + token + "/" + f.getName());
		return out;
	}

	/** "/tile/<layer...>/<z>/<x>/<y>[@2x].png": signature checked when sent (the app signs when linked). */
	private void tile(HttpServletRequest req, HttpServletResponse resp, String[] s) throws IOException {
		try {
			if (req.getParameter("signature") != null) verify(req);
		} catch (ApiError e) {
			resp.sendError(403, e.getMessage());
			return;
		}
		String last = s[s.length - 1];
		if (!last.matches("\\d+(@2x)?\\.png") || !s[s.length - 2].matches("\\d+") || !s[s.length - 3].matches("\\d+")) { resp.sendError(404); return; }
		String layer = String.join("/", Arrays.copyOfRange(s, 1, s.length - 3));
		byte[] png = tiles.tile(layer, Integer.parseInt(s[s.length - 3]), Integer.parseInt(s[s.length - 2]), Integer.parseInt(last.replaceAll("\\D.*", "")), last.contains("@2x"));
		if (png == null) resp.sendError(404);
		else send(resp, 200, "image/png", png);
	}
}
