/*
 * Drives the booted app's local server with GET, POST and DELETE requests and checks both the
 * replies and what the SQLiteDAO stored afterwards. Each test gets a fresh BootedApp from boot()
 * and stops it in stop(). The helpers build requests and read replies: v1 builds versioned map
 * URLs carrying the app's secret key, marker builds a GeoJSON Point feature, result unwraps an
 * "ok" envelope, and pageValue pulls JSON that a served page assigns in its script. link stores
 * the device's offline account, and grant saves a bookmark with a permission level, then opens a
 * new session so later requests use that level.
 */
package org.welvavio.miniserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Folder;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.presenter.MainPresenter;
import org.welvavio.testutil.BootedApp;

/** Map pages and map editing through the local server of the booted app. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Booted anew before each test and stopped after it, so maps, accounts and settings from one
	 * test are not seen by the next.
	 */
	private BootedApp app;

	@Before
	public void boot() throws Exception {
		app = new BootedApp();
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Parses text with the JSON provider registered in RuntimeProperties.
	 */
	static IJSONObject json(String text) {
		return RuntimeProperties.getJSONProvider().getJSONObject(text);
	}

	static IJSONObject result(BootedApp.Reply reply) {
		IJSONObject envelope = json(reply.text());
		// The reply text is the assertion message, so a failing status shows the server's whole
		// answer.
		assertEquals(reply.text(), "ok", envelope.getString("status"));
		return envelope.getJSONObject("result");
	}

	/** A JS value the page head assigns, e.g. org.welvavio.preload. */
	static IJSONObject pageValue(String page, String name) {
		// Pattern.quote makes the dots in the name literal. The lazy group ends at the first ";"
		// that is directly followed by another org.welvavio. assignment or by </script>, so a ";"
		// inside the JSON does not cut it short. For "org.welvavio.preload =
		// {...};org.welvavio.appstate = {...};</script>" and the name org.welvavio.preload, the
		// first {...} is returned. The method returns null when no such assignment exists.
		Matcher m = Pattern.compile(Pattern.quote(name) + " = (.*?);(org\\.welvavio\\.|</script>)").matcher(page);
		return m.find() ? json(m.group(1)) : null;
	}

	static String marker(String id, String title, double lng, double lat) {
		// The id and title are inserted without escaping, so they must not contain quotes or
		// backslashes. The coordinates print as Java doubles, so marker("d1", "Draft", -105, 39)
		// writes [-105.0,39.0].
		return "{\"type\":\"Feature\",\"id\":\"" + id + "\",\"properties\":{\"class\":\"Marker\",\"title\":\"" + title
				+ "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}}";
	}

	/** The account the device is linked to (the offline account). */
	static UserAccount link(SQLiteDAO dao) {
		UserAccount account = new UserAccount();
		account.setId("ACCT1");
		account.setName("tester");
		account.setAuthId("AUTH1");
		account.setAuthKey("a2V5");
		dao.saveAccount(account, true);
		// Returns what getOfflineAccount reports after the save. The tests below expect its id,
		// ACCT1, as the creator of objects and the owner of posted maps.
		return dao.getOfflineAccount();
	}

	private String v1(String code, String rest) {
		// For code "ABC" and rest "/Marker" this gives "/api/v1/map/ABC/Marker?secretKey="
		// followed by the key. The key is appended last, so rest must not carry its own query.
		return "/api/v1/map/" + code + rest + "?secretKey=" + app.key();
	}

	@Test
	public void mapPageCarriesTheDraftAndTheAppState() throws Exception {
		SQLiteDAO dao = app.dao();
		link(dao);
		String draft = "{\"type\":\"FeatureCollection\",\"features\":[" + marker("d1", "Draft", -105, 39) + "]}";
		// Stores a one-marker draft under the draft_map setting, where the map page is expected to
		// pick it up as its preload.
		dao.putSetting("draft_map", draft);
		CompletableFuture<URI> loaded = new CompletableFuture<>();
		// A View whose only behaviour is to complete the future with the URI passed to loadUrl.
		// Every other call returns 0 when the method returns int and null otherwise, because a
		// proxy that returns null for an int return type throws NullPointerException.
		MainPresenter.View view = (MainPresenter.View) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MainPresenter.View.class},
				(proxy, method, args) -> {
					if (method.getName().equals("loadUrl")) loaded.complete((URI) args[0]);
					return method.getReturnType() == int.class ? 0 : null;
				});
		// Schedulers.trampoline runs the presenter's scheduled work on the calling thread, so the
		// start action can reach loadUrl before the wait below.
		MainPresenter.create(app.app, view, Schedulers.trampoline(), new AndroidLogFactory()).dispatchAction("start", null, 0);
		// Waits at most 20 seconds; if the view is never told to load a page, get throws
		// TimeoutException and the test fails.
		URI url = loaded.get(20, TimeUnit.SECONDS);
		assertEquals("/map.html", url.getPath());

		// Fetches the page with only the path and query of the URL the presenter chose, so the
		// request goes to the booted app's own server.
		String page = app.get(url.getPath() + "?" + url.getQuery()).text();
		assertEquals("Draft", pageValue(page, "org.welvavio.preload").getJSONObject("state").getJSONArray("features")
				.getJSONObject(0).getJSONObject("properties").getString("title"));
		IJSONObject appstate = pageValue(page, "org.welvavio.appstate");
		// With no tracks stored, the app state lists no visible tracks but still carries a
		// position.sharing object.
		assertEquals(0, appstate.getJSONArray("visibleTracks").size());
		assertNotNull(appstate.getJSONObject("position").getJSONObject("sharing"));
		assertTrue(page.contains("welvavio={"));
	}

	@Test
	public void sharedMapPageCarriesItsStateAndConfig() throws Exception {
		// Passing null as the account; URL sharing lets the page below be read without a bookmark.
		String code = app.newMap(null, CollaborativeMap.Sharing.URL);
		assertEquals(200, app.post(v1(code, "/Marker"), "json", marker("m1", "Camp", -105.5, 39)).status);

		BootedApp.Reply reply = app.get("/m/" + code);
		assertEquals(200, reply.status);
		IJSONObject preload = pageValue(reply.text(), "org.welvavio.preload");
		IJSONObject camp = preload.getJSONObject("state").getJSONArray("features").getJSONObject(0);
		assertEquals("m1", camp.getString("id"));
		assertEquals("Camp", camp.getJSONObject("properties").getString("title"));
		// The first entry of the first active layer in the map's config is expected to be "mb".
		assertEquals("mb", preload.getJSONObject("MapConfig").getJSONArray("activeLayers").getJSONArray(0).getString(0));
		assertTrue(reply.text().contains("\"tenant\":{"));

		// A code that names no map gives 404 rather than an empty page.
		assertEquals(404, app.get("/m/ZZZ").status);
	}

	@Test
	public void privateMapOfAnotherAccountIsForbidden() throws Exception {
		link(app.dao());
		UserAccount other = new UserAccount();
		other.setId("OTHER");
		app.dao().saveAccount(other, true);
		// The map belongs to OTHER and is private. The linked account ACCT1 gets 403 for the page
		// and 401 from the API, even though the app's own key is sent.
		String code = app.newMap(app.dao().getAccountById("OTHER"), CollaborativeMap.Sharing.PRIVATE);
		assertEquals(403, app.get("/m/" + code).status);
		assertEquals(401, app.get(v1(code, "/since/0")).status);
	}

	@Test
	public void oneObjectIsCreatedUpdatedDeletedAndPolled() throws Exception {
		String code = app.newMap(null, CollaborativeMap.Sharing.URL);
		// A wrong secret key gets an empty body, and the next line checks that no marker was
		// stored.
		assertEquals("", app.post("/api/v1/map/" + code + "/Marker?secretKey=wrong", "json", marker("m1", "Camp", -105.5, 39)).text());
		assertTrue(app.dao().getMapObjects(Marker.class, code).isEmpty());

		IJSONObject created = result(app.post(v1(code, "/Marker"), "json", marker("m1", "Camp", -105.5, 39)));
		assertEquals("m1", created.getString("id"));
		assertEquals("Camp", app.dao().getMapObjectForMap(Marker.class, "m1", code).getLabel());
		result(app.post(v1(code, "/Folder"), "json", "{\"type\":\"Feature\",\"id\":\"f1\",\"properties\":{\"class\":\"Folder\",\"title\":\"Plans\"}}"));
		// The 5 ms pauses keep since apart from the millisecond of the earlier writes and of the
		// later update, so a poll at since returns only the update.
		Thread.sleep(5);
		long since = System.currentTimeMillis();
		Thread.sleep(5);

		IJSONObject all = result(app.get(v1(code, "/since/0")));
		IJSONArray features = all.getJSONObject("state").getJSONArray("features");
		// The full poll at 0 lists the folder f1 first and the marker m1 second.
		assertEquals("Folders come before the objects that may sit in them", "f1", features.getJSONObject(0).getString("id"));
		assertEquals("m1", features.getJSONObject(1).getString("id"));

		result(app.post(v1(code, "/Marker/m1"), "json", marker("m1", "Base camp", -105.6, 39.1)));
		assertEquals("Base camp", app.dao().getMapObjectForMap(Marker.class, "m1", code).getLabel());
		IJSONObject changed = result(app.get(v1(code, "/since/" + since)));
		assertFalse("no deletion since then, so no id lists", changed.has("ids", false));
		features = changed.getJSONObject("state").getJSONArray("features");
		assertEquals(1, features.size());
		assertEquals("Base camp", features.getJSONObject(0).getJSONObject("properties").getString("title"));
		assertEquals(-105.6, features.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9);

		// DELETE is sent with no body and no content type.
		result(app.send("DELETE", v1(code, "/Marker/m1"), null, null));
		assertNull(app.dao().getMapObjectForMap(Marker.class, "m1", code));
		IJSONObject afterDelete = result(app.get(v1(code, "/since/" + since)));
		assertEquals(0, afterDelete.getJSONObject("state").getJSONArray("features").size());
		// After the delete, the ids object lists each class's remaining ids: Marker is empty and
		// Folder still holds f1, while state.features is empty because nothing changed after
		// since.
		assertEquals(0, afterDelete.getJSONObject("ids").getJSONArray("Marker").size());
		assertEquals("f1", afterDelete.getJSONObject("ids").getJSONArray("Folder").getString(0));
		// Deleting an object that no longer exists gives 400.
		assertEquals(400, app.send("DELETE", v1(code, "/Marker/m1"), null, null).status);
	}

	@Test
	public void permissionLevelsGateCreateEditAndDelete() throws Exception {
		UserAccount me = link(app.dao());
		UserAccount other = new UserAccount();
		other.setId("OTHER");
		app.dao().saveAccount(other, true);
		// OTHER owns the map, so ACCT1 has only the access that URL sharing and the grants below
		// give it.
		String code = app.newMap(app.dao().getAccountById("OTHER"), CollaborativeMap.Sharing.URL);
		// Someone else's object, stored as a sync would store it.
		RequestProperties.setTenant(code);
		app.dao().saveMapObject(otherMarker(code));
		RequestProperties.setTenant(null);

		// 10 (URL sharing): read only
		assertEquals(400, app.post(v1(code, "/Marker"), "json", marker("mine", "Mine", -105, 39)).status);
		// Reading still works at this level: the one stored marker comes back.
		assertEquals(1, result(app.get(v1(code, "/since/0"))).getJSONObject("state").getJSONArray("features").size());

		// Level 16 allows creating objects and editing the account's own objects. It does not
		// allow editing or deleting the object OTHER created, and it does not allow deleting the
		// map through the v0 API.
		grant(me, code, 16);
		assertEquals(200, app.post(v1(code, "/Marker"), "json", marker("mine", "Mine", -105, 39)).status);
		// A newly created object records the linked account as its creator.
		assertEquals("ACCT1", app.dao().getMapObjectForMap(Marker.class, "mine", code).getCreator());
		assertEquals(200, app.post(v1(code, "/Marker"), "json", marker("mine", "Mine 2", -105, 39)).status);
		assertEquals(400, app.post(v1(code, "/Marker"), "json", marker("theirs", "Changed", -105, 39)).status);
		assertEquals(400, app.send("DELETE", v1(code, "/Marker/theirs"), null, null).status);
		assertEquals(400, app.send("DELETE", "/api/v0/map/" + code + "?secretKey=" + app.key(), null, null).status);

		// Level 20 is saved as a second relation, REL20, next to REL16. With it, the other
		// account's marker can be edited and deleted.
		grant(me, code, 20);
		assertEquals(200, app.post(v1(code, "/Marker"), "json", marker("theirs", "Changed", -105, 39)).status);
		assertEquals("the creator stays", "OTHER", app.dao().getMapObjectForMap(Marker.class, "theirs", code).getCreator());
		assertEquals(200, app.send("DELETE", v1(code, "/Marker/theirs"), null, null).status);
	}

	private static Marker otherMarker(String code) {
		Marker marker = new Marker();
		// Built from the same GeoJSON the API accepts, but with a tenant and a creator set
		// directly, as a sync would store it.
		marker.fromGeoJSON(json(marker("theirs", "Theirs", -105.1, 39)));
		marker.setTenant(code);
		marker.setCreator("OTHER");
		return marker;
	}

	/** A bookmark of the map with the given level, in a fresh session. */
	private void grant(UserAccount account, String code, int type) throws Exception {
		UserAccountMapRel rel = new UserAccountMapRel();
		// The id depends on the level, so each grant adds a new relation instead of replacing the
		// last one.
		rel.setId("REL" + type);
		rel.setAccountId(account.getId());
		rel.setMapId(code);
		rel.setType(type);
		app.dao().saveAccountRel(rel);
		// A new session is needed for later requests to be checked against the new level.
		app.newSession();
	}

	@Test
	public void bulkSaveConfigAdminAndDeleteMap() throws Exception {
		String code = app.newMap(null, CollaborativeMap.Sharing.URL);
		String v0 = "/api/v0/map/" + code;
		String key = "?secretKey=" + app.key();
		// The v0 bulk save takes an object keyed by class name. It returns every saved feature:
		// here 1 folder plus 2 markers gives 3.
		IJSONObject saved = result(app.post(v0 + "/save" + key, "json", "{\"Folder\":[{\"type\":\"Feature\",\"id\":\"f1\",\"properties\":{\"class\":\"Folder\",\"title\":\"Plans\"}}],"
				+ "\"Marker\":[" + marker("m1", "Camp", -105, 39) + "," + marker("m2", "Lake", -105.2, 39.2) + "]}"));
		assertEquals(3, saved.getJSONArray("features").size());
		assertEquals(2, app.dao().getMapObjects(Marker.class, code).size());
		assertEquals("Plans", app.dao().getMapObjectForMap(Folder.class, "f1", code).getLabel());

		// MapConfig stores the posted body verbatim as a string and returns it parsed.
		assertEquals("fixed", result(app.post(v0 + "/MapConfig" + key, "json", "{\"units\":\"fixed\"}")).getString("units"));
		assertEquals("{\"units\":\"fixed\"}", app.dao().getAccountObject(CollaborativeMap.class, code).getMapConfig());

		// The admin body carries the title, which is stored as the map's description, the lock
		// flag, and the config as a JSON string nested inside the JSON.
		IJSONObject admin = result(app.post(v0 + "/admin" + key, "json", "{\"title\":\"Renamed\",\"cfgLocked\":true,\"config\":\"{\\\"units\\\":\\\"locked\\\"}\"}"));
		CollaborativeMap map = app.dao().getAccountObject(CollaborativeMap.class, code);
		assertEquals("Renamed", admin.getString("title"));
		assertEquals("Renamed", map.getDescription());
		assertTrue(map.isCfgLocked());
		// Once cfgLocked is set, a MapConfig post leaves the stored config as the admin call set
		// it; the reply to this post is not checked.
		app.post(v0 + "/MapConfig" + key, "json", "{\"units\":\"ignored\"}");
		assertEquals("a locked config stays", "{\"units\":\"locked\"}", app.dao().getAccountObject(CollaborativeMap.class, code).getMapConfig());

		// Deleting the map through v0 removes the map together with its markers and folders.
		assertEquals(200, app.send("DELETE", v0 + key, null, null).status);
		assertNull(app.dao().getAccountObject(CollaborativeMap.class, code));
		assertTrue(app.dao().getMapObjects(Marker.class, code).isEmpty());
		assertTrue(app.dao().getMapObjects(Folder.class, code).isEmpty());
	}

	@Test
	public void adminEditsOnlyMapsNotYetSynced() throws Exception {
		String code = app.newMap(null, CollaborativeMap.Sharing.URL);
		CollaborativeMap map = app.dao().getAccountObject(CollaborativeMap.class, code);
		// Marking the map SYNCED with a last-sync time makes the admin call below fail with 401,
		// and the description keeps newMap's "Test map".
		map.setState(AccountObject.State.SYNCED);
		map.setLastSync(System.currentTimeMillis());
		app.dao().saveAccountObject(map);
		assertEquals(401, app.post("/api/v0/map/" + code + "/admin?secretKey=" + app.key(), "json", "{\"title\":\"Renamed\"}").status);
		assertEquals("Test map", app.dao().getAccountObject(CollaborativeMap.class, code).getDescription());
	}

	@Test
	public void postingAMapCreatesItForTheLinkedAccount() throws Exception {
		UserAccount me = link(app.dao());
		// A form post to /map answers with a 302 redirect to /m/<code>. The code is cut from the
		// Location header by removing everything up to and including "/m/".
		BootedApp.Reply reply = app.post("/map", "name", "Trip", "comments", "two days", "accountId", me.getId(), "config", "{\"units\":\"metric\"}",
				"state", "{\"type\":\"FeatureCollection\",\"features\":[" + marker("m1", "Camp", -105, 39) + "]}");
		assertEquals(302, reply.status);
		String code = reply.header("Location").replaceFirst(".*/m/", "");
		CollaborativeMap map = app.dao().getAccountObject(CollaborativeMap.class, code);
		assertEquals("Trip", map.getDescription());
		// The new map is PENDING and owned by the linked account. Its config is stored verbatim,
		// and the features in the posted state are saved as map objects.
		assertEquals(AccountObject.State.PENDING, map.getState());
		assertEquals("ACCT1", map.getAccount().getId());
		assertEquals("{\"units\":\"metric\"}", map.getMapConfig());
		assertEquals("Camp", app.dao().getMapObjectForMap(Marker.class, "m1", code).getLabel());
		assertEquals(200, app.get("/m/" + code).status);
	}
}
