/*
 * Checks the request rules that sync depends on. Upstream accepts a signed URL only for the exact
 * path and key it was signed with. Expired credentials show up in the sync result, the client sync
 * status and the map state. Signature expiry follows the server's clock once a reply's timestamp
 * has been seen. Each test signs in through Upstream.signedIn and calls the upstream server
 * directly, or the API client inside up.call.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.Pair;
import org.welvavio.common.model.AccountObject.State;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;

/** The rules the sync rests on: request signatures, expired credentials and the clock the signatures expire by. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesJobsTest {
	/**
	 * Changes since revision 0 for the test account's data; a simple GET to sign.
	 */
	private static final String SINCE = "/api/v1/acct/" + Store.TEST_ACCOUNT + "/since/0";
	private Upstream up;

	@After
	public void stop() throws Exception {
		if (up != null) up.stop();
	}

	/**
	 * Sends a GET to a fully built URL and returns its HTTP status without reading the body.
	 */
	private int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void theSignatureCoversMethodPathAndKey() throws Exception {
		up = Upstream.signedIn();
		// generateSignedAPIURL returns the full URL with its path and the signed query as separate
		// parts.
		Pair<String, String> signed = up.call(() -> up.api().generateSignedAPIURL("GET", up.server.getUrl(), SINCE, null));
		assertEquals(200, status(signed.getFirst() + "?" + signed.getSecond()));
		// the same signature for another path, or no signature at all, is refused
		assertEquals(401, status(signed.getFirst().replace("/since/0", "/since/1") + "?" + signed.getSecond()));
		// Dropping the signed query leaves no signature at all, and the request is refused.
		assertEquals(401, status(signed.getFirst() + "?json="));

		// a device key that is not the one the stand-in handed out signs nothing it accepts
		up.call(() -> {
			UserAccount wrongKey = up.dao().getOfflineAccount();
			// With the acting account's auth key replaced, request returns null and the client
			// status becomes STATUS_ERROR.
			wrongKey.setAuthKey("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
			RequestProperties.setActingAccount(wrongKey);
			assertNull(up.api().request("GET", SINCE, null));
			assertEquals(APIClientProvider.STATUS_ERROR, up.api().getStatus());
			return null;
		});
	}

	@Test
	public void expiredCredentialsGive401AndMarkThePulledMapAsFailed() throws Exception {
		up = Upstream.signedIn();
		assertEquals(200, up.app.get("/api/v0/map/TEAM1/sync?secretKey=" + up.app.key()).status);
		// After one successful pull, the account's credentials are invalidated upstream.
		up.store.expireCredentials(Store.TEST_ACCOUNT);

		// syncAccount returns whether it succeeded along with the HTTP status: here false and 401.
		Pair<Boolean, Integer> sync = up.call(() -> up.api().syncAccount(up.dao().getOfflineAccount()));
		assertFalse(sync.getFirst());
		assertEquals(401, (int) sync.getSecond());
		// /client/sync reports the last sync error as JSON.
		assertEquals("Encountered HTTP error 401. See console for more details.",
				JsonParser.parseString(up.app.get("/client/sync").text()).getAsJsonObject().get("error").getAsString());

		// A further on-demand sync of TEAM1 answers 400 and marks the local map ERROR, while its
		// markers are kept.
		assertEquals(400, up.app.get("/api/v0/map/TEAM1/sync?secretKey=" + up.app.key()).status);
		assertEquals(State.ERROR, up.call(() -> up.dao().getAccountObject(CollaborativeMap.class, "TEAM1").getState()));
		// the data already held stays
		assertTrue(up.call(() -> up.dao().getOfflineAccount() != null && !up.dao().getMapObjects(Marker.class, "TEAM1").isEmpty()));
	}

	@Test
	public void signaturesExpireByTheServersClockOnceARepliesTimestampIsSeen() throws Exception {
		up = Upstream.signedIn();
		// Puts the upstream clock one hour, 3600000 ms, ahead of the client.
		long ahead = 3600000L;
		up.store.setClockOffset(ahead);

		// the first request still expires by the old reckoning and is refused, but its reply re-aligns the clock
		assertEquals(401, (int) up.call(() -> up.api().syncAccount(up.dao().getOfflineAccount(), 0L)).getSecond());
		// The second sync is signed after the first reply re-aligned the clock, so it succeeds.
		assertTrue(up.call(() -> up.api().syncAccount(up.dao().getOfflineAccount(), 0L)).getFirst());

		String query = up.call(() -> up.api().generateSignedAPIURL("GET", up.server.getUrl(), SINCE, null)).getSecond();
		// Extracts expires from the query. It must equal the server's now plus 300000 ms, to
		// within 5000 ms.
		long expires = Long.parseLong(query.replaceAll(".*expires=(\\d+).*", "$1"));
		assertEquals(up.store.now() + 300000, expires, 5000);
		// The client sync status is back to ok.
		assertEquals("ok", JsonParser.parseString(up.app.get("/client/sync").text()).getAsJsonObject().get("status").getAsString());
	}
}
