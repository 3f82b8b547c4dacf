/*
 * Runs the app against the stub upstream in stub.upstream and checks the account lifecycle end to
 * end. It covers linking by direct sign-in and by browser activation, the first and later syncs,
 * the status endpoint, and unlinking by deactivation or sign-out. Database reads go through
 * up.call. Several tests wait for the background pulls after sign-in before changing state. Each
 * test builds its own Upstream, and the After hook stops it.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.common.model.AccountObject.State;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.ShortLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserGroup;
import org.welvavio.common.model.UserTrack;
import org.welvavio.testutil.BootedApp;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;

/** Linking the device to an upstream account, its status, re-sync, account sync and unlinking. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Stays null if a test fails before creating it, which is why stop checks it.
	 */
	private Upstream up;

	@After
	public void stop() throws Exception {
		if (up != null) up.stop();
	}

	/**
	 * Waits for the pulls that sign-in starts in the background (the team map and the track, fetched
	 * whole): unlinking while one is in flight lets it store its object again after the wipe.
	 */
	private void pullsAfterSignInDone() throws Exception {
		// Polls for up to 15 s until both objects are SYNCED.
		up.waitFor("the pulls after sign-in", 15000, () -> up.dao().getAccountObject(CollaborativeMap.class, "TEAM1").getState() == State.SYNCED
				&& up.dao().getAccountObject(UserTrack.class, "TRK001").getState() == State.SYNCED);
	}

	@Test
	public void signInLinksTheDeviceAndSyncsTheAccount() throws Exception {
		up = new Upstream();
		UserAccount linked = up.signIn(Store.TEST_ACCOUNT);
		assertEquals(Store.TEST_ACCOUNT, linked.getId());

		// The stub keeps the credential under the account's auth id, so the device's stored key
		// can be compared with the one issued.
		Store.Credential credential = up.store.credential(linked.getAuthId());
		assertEquals(Store.TEST_ACCOUNT, credential.accountId);
		assertEquals("Test device", credential.device);
		up.call(() -> {
			UserAccount offline = up.dao().getOfflineAccount();
			assertEquals(credential.key, offline.getAuthKey());
			// The settings record the upstream URL, the mode given at linking (CAL) and the device
			// name.
			assertEquals(up.server.getUrl(), up.dao().getSetting(DownstreamServerInfo.SETTING_UPSTREAM_SERVER));
			assertEquals("CAL", up.dao().getSetting(DownstreamServerInfo.SETTING_MODE));
			assertEquals("Test device", up.dao().getSetting(DownstreamServerInfo.SETTING_DEVICE_NAME));
			assertNotNull(offline.getLastSync());
			// the team, its map and the account's own objects came down with the first sync
			UserAccountGroupRel team = offline.getGroupRels().iterator().next();
			assertEquals(Store.TEAM_GROUP, team.getGroupId());
			assertEquals(Store.TEAM_ACCOUNT, team.getReferenceAccountId());
			assertEquals(Store.TEAM_ACCOUNT, up.dao().getAccountObject(CollaborativeMap.class, "TEAM1").getAccountId());
			assertNotNull(up.dao().getAccountObject(UserTrack.class, "TRK001"));
			assertNotNull(up.dao().getAccountObject(ShortLink.class, "SL001"));
			return null;
		});
		// a second link is refused while an account is linked
		assertNull(up.call(() -> up.app.get(ClientRequestHandler.class).activateClient(up.store.startActivation(Store.FREE_ACCOUNT, "x"), up.server.getUrl(), "CAL", "x")));
	}

	@Test
	public void webActivationStartsThenFinishesWithTheBrowsersCode() throws Exception {
		up = new Upstream();
		// start-activate takes a numeric argument; "x" gives 404.
		JsonObject started = up.app.get("/client/start-activate/1").json();
		assertEquals("ok", started.get("status").getAsString());
		assertEquals(up.server.getUrl(), started.get("server").getAsString());
		assertEquals(404, up.app.get("/client/start-activate/x").status);

		// browserSignIn returns the redirect carrying the code; only its path and query are
		// replayed against the app.
		String back = up.browserSignIn(Store.TEST_EMAIL, Store.TEST_PASSWORD, "Web device", up.app.app.getLocalUrl() + "/client/finish-activate");
		URI u = URI.create(back);
		BootedApp.Reply finished = up.app.get(u.getRawPath() + "?" + u.getRawQuery());
		assertEquals(200, finished.status);

		up.call(() -> {
			UserAccount offline = up.dao().getOfflineAccount();
			assertEquals(Store.TEST_ACCOUNT, offline.getId());
			assertEquals("Web device", up.store.credential(offline.getAuthId()).device);
			// Web activation stores SAR, while direct sign-in stores CAL.
			assertEquals("SAR", up.dao().getSetting(DownstreamServerInfo.SETTING_MODE));
			return null;
		});
		// the code was used up: finishing again fails
		assertEquals(500, up.app.get(u.getRawPath() + "?" + u.getRawQuery()).status);
	}

	@Test
	public void accountSyncBringsBookmarksAndAppliesGroupAndObjectDeletions() throws Exception {
		up = Upstream.signedIn();
		pullsAfterSignInDone();
		// upstream: the account bookmarks OPEN1, leaves the team, drops its short link and gains a track
		up.store.mapAuth(Store.TEST_ACCOUNT, "OPEN1", null, null);
		// The rels are marked deleted while holding the store's monitor, so this does not overlap
		// other code synchronized on the store.
		synchronized (up.store) {
			for (Store.Rel r : up.store.rels)
				if (r.accountId.equals(Store.TEST_ACCOUNT) && r.targetId.equals(Store.TEAM_GROUP)) r.deleted = true;
		}
		up.store.deleteObject("ShortLink", "SL001");
		up.store.putObject("UserTrack", "TRK002", Store.TEST_ACCOUNT, JsonParser.parseString("{\"properties\":{\"title\":\"Ridge walk\"}}").getAsJsonObject());

		// The assertions that follow read the database as soon as this returns, with no waiting.
		assertEquals("ok", up.app.get("/client/sync").json().get("status").getAsString());

		up.call(() -> {
			UserAccountMapRel bookmark = up.dao().getAccountRels(UserAccountMapRel.class).get(0);
			assertEquals("OPEN1", bookmark.getMapId());
			assertEquals(10, (int) bookmark.getType());
			assertNotNull(up.dao().getAccountObject(CollaborativeMap.class, "OPEN1"));
			// Leaving the team removes the group rel, the group itself and the team's map TEAM1.
			assertTrue(up.dao().getAccountRels(UserAccountGroupRel.class).isEmpty());
			assertTrue(up.dao().getGenericObjects(UserGroup.class).isEmpty());
			assertNull(up.dao().getAccountObject(CollaborativeMap.class, "TEAM1"));
			assertNull(up.dao().getAccountObject(ShortLink.class, "SL001"));
			// tracks come as summaries first and are fetched whole later
			assertEquals("Ridge walk", up.dao().getAccountObject(UserTrack.class, "TRK002").getTitle());
			return null;
		});
	}

	@Test
	public void statusThenDeactivateRevokesTheDeviceAndWipesTheAccount() throws Exception {
		up = Upstream.signedIn();
		// Captured before deactivation, because the account is wiped afterwards.
		String authId = up.account.getAuthId();
		pullsAfterSignInDone();
		assertEquals("sync is working normally", up.app.get("/client/apistatus").json().get("status").getAsString());
		// An unknown id returns an error rather than unlinking.
		assertEquals("Account not found", up.app.get("/client/deactivate?id=NOPE").json().get("error").getAsString());

		assertEquals("ok", up.app.get("/client/deactivate?id=" + Store.TEST_ACCOUNT).json().get("status").getAsString());

		// Deactivation acts on both sides: the stub drops the credential and marks its credential
		// object deleted, and the device clears the account, its objects and the link settings.
		assertNull(up.store.credential(authId));
		assertTrue(up.store.object("UserCredential", authId).deleted);
		up.call(() -> {
			assertNull(up.dao().getOfflineAccount());
			assertNull(up.dao().getAccountObject(CollaborativeMap.class, "TEAM1"));
			assertNull(up.dao().getSetting(DownstreamServerInfo.SETTING_UPSTREAM_SERVER));
			assertNull(up.dao().getSetting(DownstreamServerInfo.SETTING_DEVICE_NAME));
			return null;
		});
	}

	@Test
	public void signOutKeepsUnsentMapsAsLocalOnes() throws Exception {
		up = Upstream.signedIn();
		String authId = up.account.getAuthId();
		// Created before the pulls finish, and never sent upstream.
		String local = up.newLocalMap("Not sent yet", "{\"type\":\"FeatureCollection\",\"features\":[]}");
		pullsAfterSignInDone();

		up.call(() -> {
			// Sign-out calls the API's deleteAccount directly rather than going through an
			// endpoint.
			up.api().deleteAccount(up.dao().getOfflineAccount());
			return null;
		});

		assertNull(up.store.credential(authId));
		up.call(() -> {
			assertNull(up.dao().getOfflineAccount());
			assertNull(up.dao().getAccountById(Store.TEAM_ACCOUNT));
			assertNull(up.dao().getAccountObject(CollaborativeMap.class, "TEAM1"));
			assertNull(up.dao().getAccountObject(UserTrack.class, "TRK001"));
			CollaborativeMap kept = up.dao().getAccountObject(CollaborativeMap.class, local);
			// The map never sent stays UNSYNCED with no owner, so it survives as a local map while
			// the team's and the account's objects are removed.
			assertEquals(State.UNSYNCED, kept.getState());
			assertNull(kept.getAccountId());
			assertFalse(up.dao().getAccountRels(UserAccountGroupRel.class).iterator().hasNext());
			return null;
		});
	}
}
