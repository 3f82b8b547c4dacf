/*
 * Stand-in for the upstream account server's database. It keeps in memory the accounts and their
 * device credentials, teams (groups), collaborative maps with their objects and access codes, the
 * other account objects (tracks, map sheets, icons, layers, short links, credentials), shared
 * positions, trial codes and the place names address look-ups match. Every change is stamped with
 * the stand-in's own clock, so "since" answers come from what was stored and when.
 */
package stub.upstream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
	/** Account object types, in the order the app registers services for them. */
	public static final String[] ACCOUNT_TYPES = { "CollaborativeMap", "PDFLink", "UserLayer", "UserTrack", "Icon", "UserGeoImage", "ShortLink", "UserCredential" };
	static final String GROUP_REL = "UserAccountGroupRel", MAP_REL = "UserAccountMapRel", MAP = "CollaborativeMap";
	public static final String TEST_EMAIL = "test@example.com", TEST_PASSWORD = "test", FREE_EMAIL = "free@example.com", FREE_PASSWORD = "free";
	/** Group ids are numbers: the app keys a UserGroup by a Long (UserGroup.setId). */
	public static final String TEST_ACCOUNT = "U1TEST", FREE_ACCOUNT = "U2FREE", TEAM_ACCOUNT = "T1TEAM", TEAM_GROUP = "101", TEAM_JOIN_CODE = "JOIN1";
	public static final String TRIAL_CODE = "TRIAL30", GEOIMAGE_ID = "GI1";
	public static final double PEAK_LAT = 39.0, PEAK_LNG = -120.0;

	/** Thrown for any refusal; the server turns it into an error envelope with this HTTP status. */
	public static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;
		public ApiError(int status, String message) { super(message); this.status = status; }
	}
	public static class Account { public String id, email, password, title, firstName, lastName, featuresId = "free", subscriptionType; public boolean guest; public long updated, subscriptionExpires; }
	public static class Credential { public String authId, key, accountId, device; public long start, expires; }
	public static class Group { public String id, accountId, joinCode; public int joinType; }
	public static class Rel { public String id, cls, accountId, targetId; public int type; public long created, updated; public boolean deleted; }
	/** An account object (type = its class) or a map object; the feature is kept as sent. */
	public static class Item { public String type, code, accountId; public JsonObject feature; public long updated; public boolean deleted; }
	public static class AccessCode { public String code, mapId; public int type; }
	public static class Trial { public String id, code, plan, planName; public int days; public final Set<String> redeemedBy = new HashSet<>(); }
	public static class Position { public String accountId, name, stroke; public JsonArray location, recipients; public long time; }
	public static class GeoImage { public String id, title; public double[] bbox; public int maxZoom; public long created; }
	private static class Activation { String accountId, device, joinGroup; long expires; }

	public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Credential> credentials = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final List<Rel> rels = new ArrayList<>();
	/** Account objects by type + "/" + code. */
	public final Map<String, Item> objects = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Map objects by map code, then type + "/" + id. */
	public final Map<String, Map<String, Item>> mapObjects = new LinkedHashMap<>();
	public final Map<String, AccessCode> accessCodes = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Trial> trials = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Latest shared position per device credential. */
	public final Map<String, Position> positions = new LinkedHashMap<>();
	public final Map<String, GeoImage> geoImages = new LinkedHashMap<>();
	public final Map<String, double[]> places = new LinkedHashMap<>();
	private final Map<String, Activation> activations = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile long clockOffset;

	public Store() {
		long now = now();
		Account test = addAccount(TEST_ACCOUNT, TEST_EMAIL, TEST_PASSWORD, "Test", "User", "pro");
		addAccount(FREE_ACCOUNT, FREE_EMAIL, FREE_PASSWORD, "Free", "User", "free");
		Account team = addAccount(TEAM_ACCOUNT, null, null, "Stand-in", "Team", "team-small");
		team.title = "Stand-in Team";
		Group g = new Group();
		g.id = TEAM_GROUP; g.accountId = TEAM_ACCOUNT; g.joinCode = TEAM_JOIN_CODE; g.joinType = 20;
		groups.put(g.id, g);
		addRel(GROUP_REL, test.id, g.id, 20);
		places.put("Stand-in Peak", new double[] { PEAK_LAT, PEAK_LNG });
		places.put("North Meadow", new double[] { 39.05, -120.0 });
		places.put("East Ridge", new double[] { 39.0, -119.95 });
		places.put("Base Camp", new double[] { 38.97, -120.03 });

		JsonObject state = collection();
		state.getAsJsonArray("features").add(feature("Marker", "M1", point(PEAK_LNG, PEAK_LAT), "title", "Stand-in Peak"));
		state.getAsJsonArray("features").add(feature("Shape", "S1", line(new double[][] { { -120.03, 38.97 }, { -120.0, 39.0 } }), "title", "Summit route"));
		pushMap(TEAM_ACCOUNT, "TEAM1", feature(MAP, null, null, "title", "Team Map", "sharing", "PRIVATE"), state);
		pushMap(FREE_ACCOUNT, "OPEN1", feature(MAP, null, null, "title", "Open Map", "sharing", "URL"), collection());
		pushMap(FREE_ACCOUNT, "LOCK1", feature(MAP, null, null, "title", "Locked Map", "sharing", "PASSWORD"), collection());
		AccessCode ac = new AccessCode();
		ac.code = "KEY42"; ac.mapId = "LOCK1"; ac.type = 20;
		accessCodes.put("LOCK1/KEY42", ac);

		JsonObject track = feature("UserTrack", null, line(new double[][] { { -120.03, 38.97 }, { -120.02, 38.98 }, { -120.0, 39.0 } }), "title", "Summit climb");
		putObject("UserTrack", "TRK001", TEST_ACCOUNT, track);
		putObject("UserLayer", "LYR001", TEST_ACCOUNT, feature("UserLayer", null, null, "title", "Stand-in imagery", "alias", "globalimagery"));
		putObject("ShortLink", "SL001", TEST_ACCOUNT, feature("ShortLink", null, null, "url", "/m/OPEN1"));
		GeoImage gi = new GeoImage();
		gi.id = GEOIMAGE_ID; gi.title = "Stand-in Peak survey sheet"; gi.bbox = new double[] { -120.02, 38.985, -119.98, 39.015 }; gi.maxZoom = 15; gi.created = now;
		geoImages.put(gi.id, gi);
		JsonObject sheet = feature("UserGeoImage", null, null, "title", gi.title, "backendImageId", gi.id, "downloadableSize", Tiles.estimateGeoImageBytes(gi));
		sheet.add("bbox", new com.google.gson.Gson().toJsonTree(gi.bbox));
		putObject("UserGeoImage", "GEO001", TEST_ACCOUNT, sheet);
		Trial t = new Trial();
		t.id = "TR1"; t.code = TRIAL_CODE; t.plan = "pro"; t.planName = "Pro"; t.days = 30;
		trials.put(t.code, t);
	}

	// ---- clock and codes ----

	public long now() { return System.currentTimeMillis() + clockOffset; }

	/** Moves the stand-in's clock against the machine's, so tests can see the app align to it. */
	public void setClockOffset(long millis) { clockOffset = millis; }

	synchronized String newCode(int length) {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
			String c = sb.toString();
			if (!accounts.containsKey(c) && !credentials.containsKey(c) && !mapObjects.containsKey(c) && !activations.containsKey(c) && findObject(c) == null) return c;
		}
	}

	private Item findObject(String code) {
		for (Item i : objects.values()) if (i.code.equals(code)) return i;
		return null;
	}

	// ---- accounts, credentials, sign-in ----

	private Account addAccount(String id, String email, String password, String first, String last, String features) {
		Account a = new Account();
		a.id = id; a.email = email; a.password = password; a.firstName = first; a.lastName = last; a.featuresId = features;
		a.title = first + " " + last; a.updated = now();
		accounts.put(id, a);
		return a;
	}

	public synchronized Account accountByEmail(String email) {
		for (Account a : accounts.values()) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
		return null;
	}

	public synchronized Account createGuest(String name) {
		Account a = addAccount(newCode(6), null, null, name == null ? "Guest" : name, "(guest)", "free");
		a.guest = true;
		return a;
	}

	/** Makes the one-time code that the app exchanges at /api/v1/activate; it lives 10 minutes. */
	public synchronized String startActivation(String accountId, String device) {
		Activation a = new Activation();
		a.accountId = accountId; a.device = device; a.expires = now() + 600000;
		String code = newCode(12);
		activations.put(code, a);
		return code;
	}

	/** Answer of GET /api/v1/activate (no envelope): a new device credential for the signed-in account. */
	public synchronized JsonObject activate(String code, String device) {
		Activation a = code == null ? null : activations.remove(code);
		JsonObject out = new JsonObject();
		if (a == null || a.expires < now()) {
			out.addProperty("error", "invalid or expired activation code");
			return out;
		}
		Credential c = new Credential();
		c.authId = newCode(10); c.accountId = a.accountId; c.device = device != null && !device.isEmpty() ? device : a.device; c.start = now();
		byte[] key = new byte[32];
		random.nextBytes(key);
		c.key = Base64.getEncoder().encodeToString(key);
		credentials.put(c.authId, c);
		putObject("UserCredential", c.authId, c.accountId, feature("UserCredential", null, null, "title", c.device, "permission", 40, "start", c.start));
		out.add("account", accountFeature(accounts.get(a.accountId), true));
		out.addProperty("key", c.key);
		out.addProperty("code", c.authId);
		return out;
	}

	public synchronized Credential credential(String authId) { return authId == null ? null : credentials.get(authId); }

	/** Lets every credential of the account run out now, so the next signed request gets 401. */
	public synchronized void expireCredentials(String accountId) {
		for (Credential c : credentials.values()) if (c.accountId.equals(accountId)) c.expires = now() - 1;
	}

	public synchronized void revokeCredential(String actingAccountId, String authId) {
		Credential c = credentials.get(authId);
		if (c == null || !c.accountId.equals(actingAccountId)) throw new ApiError(404, "credential not found");
		credentials.remove(authId);
		deleteObject("UserCredential", authId);
	}

	JsonObject accountFeature(Account a, boolean full) {
		JsonObject p = new JsonObject();
		p.addProperty("class", "UserAccount");
		p.addProperty("title", a.title);
		p.addProperty("updated", a.updated);
		p.addProperty("featuresId", a.featuresId);
		if (full) {
			p.addProperty("email", a.email);
			p.addProperty("firstName", a.firstName);
			p.addProperty("lastName", a.lastName);
			p.addProperty("guest", a.guest);
			if (a.subscriptionExpires > 0) {
				p.addProperty("subscriptionRenew", false);
				p.addProperty("subscriptionExpires", a.subscriptionExpires);
				p.addProperty("subscriptionType", a.subscriptionType);
				p.addProperty("subscriptionStatus", a.subscriptionExpires > now() ? "trialing" : "expired");
			}
		}
		JsonObject f = new JsonObject();
		f.addProperty("type", "Feature");
		f.addProperty("id", a.id);
		f.add("properties", p);
		return f;
	}

	// ---- groups and relations ----

	private Rel addRel(String cls, String accountId, String targetId, int type) {
		Rel r = new Rel();
		r.id = newCode(8); r.cls = cls; r.accountId = accountId; r.targetId = targetId; r.type = type;
		r.created = r.updated = now();
		rels.add(r);
		return r;
	}

	private List<Rel> liveRels(String cls, String accountId) {
		List<Rel> out = new ArrayList<>();
		for (Rel r : rels) if (!r.deleted && r.cls.equals(cls) && r.accountId.equals(accountId)) out.add(r);
		return out;
	}

	/** Group permission of the account within the team whose reference account is given (0 = none). */
	synchronized int groupPermission(String accountId, String referenceAccountId) {
		if (accountId.equals(referenceAccountId)) return 40;
		int p = 0;
		for (Rel r : liveRels(GROUP_REL, accountId)) {
			Group g = groups.get(r.targetId);
			if (g != null && g.accountId.equals(referenceAccountId)) p = Math.max(p, r.type);
		}
		return p;
	}

	public synchronized boolean joinGroup(String accountId, String groupId, String joinCode) {
		Group g = groups.get(groupId);
		if (g == null || joinCode == null || !g.joinCode.equalsIgnoreCase(joinCode)) return false;
		for (Rel r : liveRels(GROUP_REL, accountId)) if (r.targetId.equals(groupId)) return true;
		addRel(GROUP_REL, accountId, groupId, g.joinType);
		return true;
	}

	// ---- account objects ----

	public synchronized Item object(String type, String code) { return objects.get(type + "/" + code); }

	/** Stores an account object under the given (or a new) code, stamped now, and returns it. */
	public synchronized Item putObject(String type, String code, String accountId, JsonObject feature) {
		Item i = new Item();
		i.type = type; i.code = code != null ? code : newCode(MAP.equals(type) ? 5 : 6); i.accountId = accountId;
		i.feature = feature.deepCopy();
		i.feature.remove("state");
		i.feature.addProperty("type", "Feature");
		i.feature.addProperty("id", i.code);
		JsonObject p = props(i.feature);
		p.remove("state");
		p.remove("nop");
		p.addProperty("class", type);
		p.addProperty("accountId", accountId);
		touch(i);
		objects.put(type + "/" + i.code, i);
		return i;
	}

	private void touch(Item i) {
		i.updated = now();
		props(i.feature).addProperty("updated", i.updated);
	}

	/** Deletes an account object; it leaves the "ids" lists of the since answers. */
	public synchronized void deleteObject(String type, String code) {
		Item i = objects.get(type + "/" + code);
		if (i != null && !i.deleted) { i.deleted = true; i.updated = now(); }
	}

	/** The object as the since list carries it: partial types leave out their bulky parts. */
	private JsonObject summary(Item i) {
		if (!"UserTrack".equals(i.type) && !"PDFLink".equals(i.type)) return i.feature;
		JsonObject f = i.feature.deepCopy();
		f.remove("geometry");
		props(f).remove("mapState");
		return f;
	}

	/** Owners whose objects the account sees, each with the time from which their changes count. */
	private Map<String, Long> owners(String accountId, long since) {
		Map<String, Long> owners = new LinkedHashMap<>();
		owners.put(accountId, since);
		for (Rel r : liveRels(GROUP_REL, accountId)) {
			Group g = groups.get(r.targetId);
			if (g != null) owners.put(g.accountId, r.created > since ? -1L : since);
		}
		return owners;
	}

	public synchronized boolean canSee(String accountId, Item i) {
		if (i.deleted) return false;
		if (owners(accountId, 0).containsKey(i.accountId)) return true;
		return MAP.equals(i.type) && mapPermission(accountId, i.code) >= 10;
	}

	/** GET /api/v1/acct/ID/since/MS: accounts, relations and objects changed after the time, plus the ids still alive. */
	public synchronized JsonObject since(String accountId, long since) {
		Map<String, Long> owners = owners(accountId, since);
		List<Rel> groupRels = liveRels(GROUP_REL, accountId);
		List<Rel> mapRels = new ArrayList<>();
		for (String o : owners.keySet()) mapRels.addAll(liveRels(MAP_REL, o));
		Map<String, Long> accountSince = new LinkedHashMap<>(owners);
		Map<String, Item> visible = new LinkedHashMap<>();
		Set<String> changed = new HashSet<>();
		for (Item i : objects.values()) {
			if (i.deleted || !owners.containsKey(i.accountId)) continue;
			visible.put(i.type + "/" + i.code, i);
			if (i.updated > owners.get(i.accountId)) changed.add(i.type + "/" + i.code);
		}
		for (Rel r : mapRels) {
			Item m = object(MAP, r.targetId);
			if (m == null || m.deleted) continue;
			visible.put(MAP + "/" + m.code, m);
			if (m.updated > since || r.created > since) changed.add(MAP + "/" + m.code);
			if (!accountSince.containsKey(m.accountId) || r.created > since) accountSince.put(m.accountId, r.created > since ? -1L : since);
		}
		JsonArray accountsJs = new JsonArray(), relsJs = new JsonArray(), featuresJs = new JsonArray();
		for (Map.Entry<String, Long> e : accountSince.entrySet()) {
			Account a = accounts.get(e.getKey());
			if (a != null && a.updated > e.getValue()) accountsJs.add(accountFeature(a, a.id.equals(accountId)));
		}
		JsonObject ids = new JsonObject();
		for (String t : ACCOUNT_TYPES) ids.add(t, new JsonArray());
		for (String t : new String[] { GROUP_REL, MAP_REL, "UserGroup" }) ids.add(t, new JsonArray());
		for (Rel r : groupRels) {
			Group g = groups.get(r.targetId);
			if (r.updated > since) relsJs.add(relFeature(r, "groupId", g.id, "referenceAccountId", g.accountId));
			ids.getAsJsonArray(GROUP_REL).add(r.id);
			ids.getAsJsonArray("UserGroup").add(g.id);
		}
		for (Rel r : mapRels) {
			if (r.updated > since) relsJs.add(relFeature(r, "mapId", r.targetId));
			ids.getAsJsonArray(MAP_REL).add(r.id);
		}
		for (Map.Entry<String, Item> e : visible.entrySet()) {
			Item i = e.getValue();
			if (changed.contains(e.getKey())) featuresJs.add(summary(i));
			if (ids.has(i.type)) ids.getAsJsonArray(i.type).add(i.code);
		}
		JsonObject out = new JsonObject();
		out.addProperty("timestamp", now());
		out.add("accounts", accountsJs);
		out.add("rels", relsJs);
		out.add("features", featuresJs);
		out.add("ids", ids);
		return out;
	}

	private JsonObject relFeature(Rel r, String... kv) {
		JsonObject f = feature(r.cls, r.id, null, "accountId", r.accountId, "type", r.type, "created", r.created);
		for (int i = 0; i < kv.length; i += 2) props(f).addProperty(kv[i], kv[i + 1]);
		return f;
	}

	// ---- maps ----

	/** Permission of the account on the map, by the same rules the app applies (owner, team, bookmark, sharing). */
	public synchronized int mapPermission(String accountId, String code) {
		Item map = object(MAP, code);
		if (map == null || map.deleted) return 0;
		String sharing = str(props(map.feature), "sharing", "PRIVATE");
		boolean open = !"PRIVATE".equals(sharing);
		int p = "URL".equals(sharing) || "PUBLIC".equals(sharing) ? 10 : 0;
		if (accountId == null) return p;
		if (accountId.equals(map.accountId)) return 40;
		if (open) for (Rel r : liveRels(MAP_REL, accountId)) if (r.targetId.equals(code)) p = Math.max(p, r.type);
		for (Rel gr : liveRels(GROUP_REL, accountId)) {
			String ref = groups.get(gr.targetId).accountId;
			if (ref.equals(map.accountId)) p = Math.max(p, gr.type);
			if (open) for (Rel mr : liveRels(MAP_REL, ref)) if (mr.targetId.equals(code)) p = Math.max(p, Math.min(gr.type, mr.type));
		}
		return p;
	}

	/** Stores a new map with its whole state under a new (or the given) code; returns the map feature with its stored state. */
	public synchronized JsonObject pushMap(String ownerId, String code, JsonObject mapFeature, JsonObject state) {
		Item map = putObject(MAP, code, ownerId, mapFeature);
		mapObjects.put(map.code, new LinkedHashMap<>());
		JsonArray features = state == null ? null : state.getAsJsonArray("features");
		if (features != null) for (JsonElement e : features) {
			JsonObject f = e.getAsJsonObject();
			String type = str(props(f), "class", null);
			if (type != null && f.has("id")) putMapObject(map.code, type, f.get("id").getAsString(), f);
		}
		JsonObject out = map.feature.deepCopy();
		out.add("state", mapSince(map.code, 0).get("state"));
		return out;
	}

	public synchronized Item mapObject(String mapCode, String type, String id) {
		Map<String, Item> m = mapObjects.get(mapCode);
		return m == null ? null : m.get(type + "/" + id);
	}

	public synchronized void putMapObject(String mapCode, String type, String id, JsonObject feature) {
		Item i = new Item();
		i.type = type; i.code = id; i.accountId = mapCode;
		i.feature = feature.deepCopy();
		i.feature.addProperty("id", id);
		props(i.feature).addProperty("class", type);
		touch(i);
		mapObjects.get(mapCode).put(type + "/" + id, i);
		touch(object(MAP, mapCode));
	}

	public synchronized boolean deleteMapObject(String mapCode, String type, String id) {
		Item i = mapObject(mapCode, type, id);
		if (i == null || i.deleted) return false;
		i.deleted = true;
		i.updated = now();
		touch(object(MAP, mapCode));
		return true;
	}

	/** GET /api/v1/map/CODE/since/MS: objects changed after the time and the ids of every live object by type. */
	public synchronized JsonObject mapSince(String mapCode, long since) {
		JsonObject state = collection(), ids = new JsonObject();
		for (Item i : mapObjects.get(mapCode).values()) {
			if (!ids.has(i.type)) ids.add(i.type, new JsonArray());
			if (i.deleted) continue;
			ids.getAsJsonArray(i.type).add(i.code);
			if (i.updated > since) state.getAsJsonArray("features").add(i.feature);
		}
		JsonObject out = new JsonObject();
		out.addProperty("timestamp", now());
		out.add("ids", ids);
		out.add("state", state);
		return out;
	}

	/** POST /api/v1/mapauth: bookmarks the map for the account, with the access code's permission when one is given. */
	public synchronized JsonObject mapAuth(String actingId, String mapId, String accountId, String code) {
		Item map = mapId == null ? null : object(MAP, mapId.toUpperCase());
		if (map == null || map.deleted) throw new ApiError(404, "map not found");
		if (accountId == null) accountId = actingId;
		if (groupPermission(actingId, accountId) < 16) throw new ApiError(403, "no permission for account " + accountId);
		int type;
		if (code != null && !code.isEmpty()) {
			AccessCode ac = accessCodes.get(map.code + "/" + code.toUpperCase());
			if (ac == null) throw new ApiError(403, "invalid access code");
			type = ac.type;
		} else {
			type = mapPermission(accountId, map.code);
			if (type < 10) throw new ApiError(403, "no permission for map " + map.code);
		}
		if (!map.accountId.equals(accountId)) {
			Rel rel = null;
			for (Rel r : liveRels(MAP_REL, accountId)) if (r.targetId.equals(map.code)) rel = r;
			if (rel == null) rel = addRel(MAP_REL, accountId, map.code, type);
			else if (type > rel.type) { rel.type = type; rel.updated = now(); }
			type = rel.type;
		} else type = 40;
		JsonObject out = new JsonObject();
		out.addProperty("mapId", map.code);
		out.addProperty("accountId", accountId);
		out.addProperty("type", type);
		return out;
	}

	public synchronized AccessCode newAccessCode(String mapId, int type) {
		AccessCode ac = new AccessCode();
		ac.code = newCode(6); ac.mapId = mapId; ac.type = type;
		accessCodes.put(mapId + "/" + ac.code, ac);
		return ac;
	}

	// ---- trials, positions, places ----

	public synchronized Account redeemTrial(String accountId, String trialId) {
		Account a = accounts.get(accountId);
		for (Trial t : trials.values()) {
			if (!t.id.equals(trialId)) continue;
			if (!"free".equals(a.featuresId) || t.redeemedBy.contains(accountId)) throw new ApiError(400, "Trial code already used or account not eligible");
			t.redeemedBy.add(accountId);
			a.featuresId = t.plan;
			a.subscriptionType = t.plan;
			a.subscriptionExpires = now() + t.days * 86400000L;
			a.updated = now();
			return a;
		}
		throw new ApiError(404, "Trial code not found");
	}

	public synchronized void putPosition(Credential c, JsonObject body) {
		Position p = new Position();
		p.accountId = c.accountId;
		p.name = str(body, "name", accounts.get(c.accountId).title);
		p.stroke = str(body, "stroke", "#FF0000");
		p.location = body.getAsJsonArray("location");
		p.recipients = body.has("recipients") ? body.getAsJsonArray("recipients") : new JsonArray();
		if (p.location == null || p.location.size() < 2) throw new ApiError(400, "location missing");
		p.time = now();
		positions.put(c.authId, p);
	}

	/** Positions of the last hour shared with the account directly, through a team it belongs to, or through a map it can read. */
	public synchronized JsonObject sharedPositions(String accountId) {
		JsonObject fc = collection();
		Set<String> mine = new HashSet<>();
		mine.add(accountId);
		for (Rel r : liveRels(GROUP_REL, accountId)) { mine.add(r.targetId); mine.add(groups.get(r.targetId).accountId); }
		for (Position p : positions.values()) {
			if (now() - p.time > 3600000L) continue;
			boolean shared = false;
			for (JsonElement r : p.recipients) shared |= mine.contains(r.getAsString()) || mapPermission(accountId, r.getAsString()) >= 10;
			if (!shared) continue;
			JsonObject f = feature("SharedLocation", p.accountId, point(p.location.get(0).getAsDouble(), p.location.get(1).getAsDouble()), "title", p.name, "stroke", p.stroke, "updated", p.time);
			fc.getAsJsonArray("features").add(f);
		}
		return fc;
	}

	/** Place names and map markers whose title contains the query (case-insensitive). */
	public synchronized JsonObject findPlaces(String query) {
		JsonObject fc = collection();
		String q = query == null ? "" : query.trim().toLowerCase();
		if (q.isEmpty()) return fc;
		for (Map.Entry<String, double[]> e : places.entrySet())
			if (e.getKey().toLowerCase().contains(q)) fc.getAsJsonArray("features").add(feature("Address", null, point(e.getValue()[1], e.getValue()[0]), "title", e.getKey()));
		for (Map<String, Item> m : mapObjects.values()) for (Item i : m.values()) {
			String title = str(props(i.feature), "title", null);
			if (!i.deleted && "Marker".equals(i.type) && title != null && title.toLowerCase().contains(q) && !places.containsKey(title))
				fc.getAsJsonArray("features").add(feature("Address", null, i.feature.get("geometry"), "title", title));
		}
		return fc;
	}

	// ---- JSON helpers ----

	static JsonObject props(JsonObject f) {
		if (!f.has("properties") || !f.get("properties").isJsonObject()) f.add("properties", new JsonObject());
		return f.getAsJsonObject("properties");
	}

	static String str(JsonObject o, String key, String dflt) {
		return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : dflt;
	}

	static JsonObject collection() {
		JsonObject fc = new JsonObject();
		fc.addProperty("type", "FeatureCollection");
		fc.add("features", new JsonArray());
		return fc;
	}

	/** A Feature of the class with the given id, geometry and property pairs. */
	static JsonObject feature(String cls, String id, JsonElement geometry, Object... kv) {
		JsonObject f = new JsonObject(), p = new JsonObject();
		f.addProperty("type", "Feature");
		if (id != null) f.addProperty("id", id);
		if (geometry != null) f.add("geometry", geometry);
		p.addProperty("class", cls);
		for (int i = 0; i < kv.length; i += 2) p.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : JsonParser.parseString(new com.google.gson.Gson().toJson(kv[i + 1])));
		f.add("properties", p);
		return f;
	}

	static JsonObject point(double lng, double lat) {
		return JsonParser.parseString("{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}").getAsJsonObject();
	}

	static JsonObject line(double[][] lngLats) {
		JsonObject g = new JsonObject();
		g.addProperty("type", "LineString");
		g.add("coordinates", new com.google.gson.Gson().toJsonTree(lngLats));
		return g;
	}
}
