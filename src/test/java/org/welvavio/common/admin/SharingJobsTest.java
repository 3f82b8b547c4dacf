/*
 * Exercises the app's sharing features against an in-process upstream: bookmarking, unlocking a
 * map with its access code, generating access codes, address and geodata look-ups passed through
 * to upstream, live location sharing, short links, and trial codes. Most tests start from
 * Upstream.signedIn; two first seed the store or choose an account, then call signIn. Requests go
 * either through the app's HTTP routes, with key() appended where the route takes it, or straight
 * to the API client or dispatcher inside up.call. Results are then checked both in the local DAO
 * and in up.store.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvavio.base.util.Pair;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.location.AndroidLocationService;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.testutil.BootedApp;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;

/** Bookmarks, unlocking, access codes, look-up proxies, live positions, short links and trial codes. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
	/**
	 * Set at the start of each test; it stays null if a test fails before that, which stop checks.
	 */
	private Upstream up;

	/**
	 * Runs after every test so one test's server and app do not carry over into the next.
	 */
	@After
	public void stop() throws Exception {
		if (up != null) up.stop();
	}

	/**
	 * Query string carrying the app's secret key, appended to local routes that require it.
	 */
	private String key() {
		return "?secretKey=" + up.app.key();
	}

	/**
	 * Scans every local account-map relation for map and returns null when none matches, which is
	 * how a map that is not bookmarked shows up.
	 */
	private UserAccountMapRel bookmark(String map) throws Exception {
		return up.call(() -> {
			for (UserAccountMapRel r : up.dao().getAccountRels(UserAccountMapRel.class)) if (map.equals(r.getMapId())) return r;
			return null;
		});
	}

	@Test
	public void bookmarkingAnOpenMapRelatesItOnBothSides() throws Exception {
		up = Upstream.signedIn();
		// The relation type in the reply must match the permission upstream records and the type
		// of the local relation, and the map itself must now be held locally.
		JsonObject r = up.app.post("/api/v0/bookmark" + key(), "json", "{\"properties\":{\"mapId\":\"OPEN1\"}}").json();
		assertEquals(10, r.getAsJsonObject("result").get("type").getAsInt());
		assertEquals(10, up.store.mapPermission(Store.TEST_ACCOUNT, "OPEN1"));
		assertEquals(10, (int) bookmark("OPEN1").getType());
		assertNotNull(up.call(() -> up.dao().getAccountObject(CollaborativeMap.class, "OPEN1")));
		// a locked map is not bookmarked without its access code
		assertEquals("No permissions or map not found", up.app.post("/api/v0/bookmark" + key(), "json", "{\"properties\":{\"mapId\":\"LOCK1\"}}").json().get("message").getAsString());
		assertNull(bookmark("LOCK1"));
	}

	@Test
	public void unlockingWithTheAccessCodeGrantsItsPermission() throws Exception {
		up = Upstream.signedIn();
		// A wrong password is refused, and the map stays unreadable with 401.
		assertEquals("Invalid password or map not found", up.app.post("/api/v0/authmap" + key(), "json", "{\"tid\":\"LOCK1\",\"password\":\"WRONG\"}").json().get("error").getAsString());
		assertEquals(401, up.app.get("/api/v1/map/LOCK1/since/0" + key()).status);

		// The right code gives permission 20 both upstream and in the local relation, and the map
		// becomes readable.
		assertEquals("ok", up.app.post("/api/v0/authmap" + key(), "json", "{\"tid\":\"LOCK1\",\"password\":\"key42\"}").json().get("status").getAsString());
		assertEquals(20, up.store.mapPermission(Store.TEST_ACCOUNT, "LOCK1"));
		assertEquals(20, (int) bookmark("LOCK1").getType());
		assertEquals("ok", up.app.get("/api/v1/map/LOCK1/since/0" + key()).json().get("status").getAsString());
	}

	@Test
	public void aManagerMakesAnAccessCodeWhoseLinkAndQrCodeOpenTheMap() throws Exception {
		// Seeds MINE1, owned by the test account and shared by password, before signing in.
		up = new Upstream();
		up.store.pushMap(Store.TEST_ACCOUNT, "MINE1", JsonParser.parseString("{\"properties\":{\"title\":\"Mine\",\"sharing\":\"PASSWORD\"}}").getAsJsonObject(), null);
		up.signIn(Store.TEST_ACCOUNT);
		DownstreamAPIV0RequestDispatcher dispatcher = up.app.get(DownstreamAPIV0RequestDispatcher.class);

		// The pair's second part is the new code's JSON. Upstream stores the code under MINE1/code
		// with the requested type, 16.
		Pair<String, IJSONObject> made = up.call(() -> dispatcher.handleGenerateAccessCode("MINE1", 16));
		String code = made.getSecond().getString("id");
		assertEquals(16, up.store.accessCodes.get("MINE1/" + code).type);
		// The public map page refuses a request without the code (403) and opens with it (200).
		assertEquals(403, ((HttpURLConnection) new URL(up.server.getUrl() + "/m/MINE1").openConnection()).getResponseCode());
		assertEquals(200, ((HttpURLConnection) new URL(up.server.getUrl() + "/m/MINE1/" + code).openConnection()).getResponseCode());
		// The QR code image must begin with B and M, the BMP file signature.
		try (InputStream qr = new URL(up.server.getUrl() + "/mapqrcode/MINE1/" + code).openStream()) {
			assertArrayEquals(new byte[] { 'B', 'M' }, qr.readNBytes(2));
		}
		// a team member with write permission is no manager
		assertEquals("Unable to generate Access Code", up.call(() -> dispatcher.handleGenerateAccessCode("TEAM1", 10)).getFirst());
	}

	@Test
	public void addressAndGeodataLookUpsGoThroughTheUpstreamProxy() throws Exception {
		up = Upstream.signedIn();
		// The address route takes its query as URL-encoded JSON in the json parameter, without the
		// secret key, and returns upstream's matches under result.features.
		JsonObject found = up.app.get("/api/v1/geo/address?json=" + URLEncoder.encode("{\"q\":\"meadow\"}", "UTF-8")).json();
		JsonArray features = found.getAsJsonObject("result").getAsJsonArray("features");
		assertEquals(1, features.size());
		assertEquals("North Meadow", features.get(0).getAsJsonObject().getAsJsonObject("properties").get("title").getAsString());
		// The v0 geodata route, used with the key, and the v1 route, used with an empty json
		// query, each return a FeatureCollection.
		assertEquals("FeatureCollection", up.app.get("/api/v0/geodata/forecast" + key()).json().getAsJsonObject("result").get("type").getAsString());
		assertEquals("FeatureCollection", up.app.get("/api/v1/geodata/parcel?json={}").json().getAsJsonObject("result").get("type").getAsString());
	}

	@Test
	public void aSharedLivePositionReachesTheTeam() throws Exception {
		up = Upstream.signedIn();
		// Grant location permissions and enable GPS on the Robolectric shadows, then bind
		// AndroidLocationService so that binding to it reaches a real service instance.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent bind = new Intent(app, AndroidLocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AndroidLocationService.class),
				Robolectric.setupService(AndroidLocationService.class).onBind(bind));

		// Shares as Scout with the team group. A position reaches up.store only after a location
		// fix has been delivered and uploaded.
		up.app.get(LocationService.class).startSharing("Scout", "#00FF00", new String[] { Store.TEAM_GROUP });
		// Feeds a fresh GPS fix every 200 ms, idling the main looper so listeners run, until the
		// store holds a position or 15000 ms have passed.
		long end = System.currentTimeMillis() + 15000;
		while (up.store.positions.isEmpty() && System.currentTimeMillis() < end) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(39.02);
			l.setLongitude(-120.01);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// If the loop timed out, the store is empty and next throws NoSuchElementException.
		Store.Position p = up.store.positions.values().iterator().next();
		assertEquals(Store.TEST_ACCOUNT, p.accountId);
		assertEquals("Scout", p.name);
		// location holds longitude first, as GeoJSON coordinates do.
		assertEquals(-120.01, p.location.get(0).getAsDouble(), 1e-9);

		// a team member sees it through the app's shared-locations proxy
		JsonObject shared = up.app.get("/api/v0/geodata/sharedLocations" + key()).json().getAsJsonObject("result");
		// The team sees the shared position as the first feature, titled with the sharing name.
		JsonObject f = shared.getAsJsonArray("features").get(0).getAsJsonObject();
		assertEquals("Scout", f.getAsJsonObject("properties").get("title").getAsString());
	}

	@Test
	public void aShortLinkResolvesAsTheMapScreenAsksForIt() throws Exception {
		up = Upstream.signedIn();
		// request returns the reply's JSON. The target is the public map URL on the upstream
		// server, and an unknown short code gives null.
		IJSONObject link = up.call(() -> up.api().request("GET", "/api/v1/shortlink/SL001", null));
		assertEquals(up.server.getUrl() + "/m/OPEN1", link.getString("target"));
		assertNull(up.call(() -> up.api().request("GET", "/api/v1/shortlink/NOPE", null)));
	}

	@Test
	public void aTrialCodeIsLookedUpRedeemedAndSyncedOnceOnly() throws Exception {
		// Signs in as the free account, since the trial is refused once a subscription is active.
		up = new Upstream();
		up.signIn(Store.FREE_ACCOUNT);
		// requestWithoutErrorHandling returns the HTTP status together with the body, so error
		// replies can be checked.
		Pair<Integer, IJSONObject> trial = up.call(() -> up.api().requestWithoutErrorHandling("GET", "/api/v0/trial/" + Store.TRIAL_CODE, null));
		assertEquals(200, (int) trial.getFirst());
		assertEquals("Pro", trial.getSecond().getJSONObject("properties").getString("planName"));
		assertEquals(30, (int) trial.getSecond().getJSONObject("properties").getInteger("trialDays"));

		String id = trial.getSecond().getString("id");
		// Redeem by the id from the look-up, then sync the account so the new plan shows locally.
		assertEquals(200, (int) up.call(() -> up.api().requestWithoutErrorHandling("POST", "/api/v0/trial/" + id + "/redeem", null)).getFirst());
		up.call(() -> up.api().syncAccount(up.dao().getOfflineAccount(), 0L));
		assertEquals("pro", up.call(() -> up.dao().getOfflineAccount().getFeatureGroupId()));
		// Upstream now records a subscription expiry in the future.
		assertTrue(up.store.accounts.get(Store.FREE_ACCOUNT).subscriptionExpires > System.currentTimeMillis());

		// Looking up the same code again gives 400 now that a subscription is active.
		Pair<Integer, IJSONObject> again = up.call(() -> up.api().requestWithoutErrorHandling("GET", "/api/v0/trial/" + Store.TRIAL_CODE, null));
		assertEquals(400, (int) again.getFirst());
		assertEquals("You already have an active subscription", again.getSecond().getString("error"));
	}
}
