/*
 * Drives the booted app against an in-process upstream server and checks map sync in both
 * directions: the on-demand sync route pulling a map, a locally created map pushed and re-keyed,
 * queued edits that outlast an unreachable server and are later pushed by the sync thread in type
 * order, an open map pulled by the sync thread, the retry limit for refused pushes, and user
 * tracks pushed and fetched. Each test stores its Upstream in the up field so stop can shut it
 * down afterwards. Local data is read through up.call or inside up.waitFor polls, and upstream
 * data is read from up.store.
 */
package org.welvavio.common.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.AccountObject.State;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.PendingSyncItem;
import org.welvavio.common.model.Shape;
import org.welvavio.common.model.UserTrack;
import org.welvavio.testutil.BootedApp;
import org.welvavio.testutil.Upstream;

import stub.upstream.Store;

/** Map sync both ways: on demand, new maps pushed, edits pushed by the sync thread, open maps pulled. */
@RunWith(RobolectricTestRunner.class)
public class MapSyncJobsTest {
	/**
	 * GeoJSON Point feature with class Marker; %s becomes the title, which comes back locally as
	 * the marker's label, so tests compare titles read through localTitles.
	 */
	private static final String MARKER = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120.01,39.01]},\"properties\":{\"class\":\"Marker\",\"title\":\"%s\"}}";
	/**
	 * Set at the start of each test; it stays null if a test fails before that, which stop checks.
	 */
	private Upstream up;

	/**
	 * Runs after every test, including failing ones, so one test's server and app do not carry
	 * over into the next.
	 */
	@After
	public void stop() throws Exception {
		if (up != null) up.stop();
	}

	/**
	 * Collects the label of every local object of the given type in map, in the DAO's result
	 * order, reading through up.call.
	 */
	private List<String> localTitles(Class<? extends Marker> type, String map) throws Exception {
		return up.call(() -> {
			List<String> titles = new ArrayList<>();
			for (Marker m : up.dao().getMapObjects(type, map)) titles.add(m.getLabel());
			return titles;
		});
	}

	/**
	 * Local sync state of a collaborative map; it throws NullPointerException if the map is not
	 * held locally, since getAccountObject then gives null, as the re-keying test shows.
	 */
	private State state(String map) throws Exception {
		return up.call(() -> up.dao().getAccountObject(CollaborativeMap.class, map).getState());
	}

	@Test
	public void syncOnDemandPullsTheMapAndAppliesUpstreamDeletions() throws Exception {
		up = Upstream.signedIn();
		// The v0 sync route returns the synced map under result, with the map's code as id.
		BootedApp.Reply r = up.app.get("/api/v0/map/TEAM1/sync?secretKey=" + up.app.key());
		assertEquals("TEAM1", r.json().getAsJsonObject("result").get("id").getAsString());
		// After the first pull, the local copy holds the seeded map's one marker and one shape.
		assertEquals(List.of("Stand-in Peak"), localTitles(Marker.class, "TEAM1"));
		assertEquals(1, up.call(() -> up.dao().getMapObjects(Shape.class, "TEAM1").size()).intValue());
		assertEquals(State.SYNCED, state("TEAM1"));

		// Upstream changes between the two syncs: M1 is deleted and M2 is added. The second sync
		// must drop M1 locally, not just add M2.
		up.store.deleteMapObject("TEAM1", "Marker", "M1");
		up.store.putMapObject("TEAM1", "Marker", "M2", JsonParser.parseString(String.format(MARKER, "Spring")).getAsJsonObject());
		assertEquals(200, up.app.get("/api/v0/map/TEAM1/sync?secretKey=" + up.app.key()).status);
		assertEquals(List.of("Spring"), localTitles(Marker.class, "TEAM1"));
	}

	@Test
	public void aLocalMapIsPushedAndComesBackUnderItsNewCode() throws Exception {
		up = Upstream.signedIn();
		// newLocalMap creates a map held only locally, with one marker, and returns its local
		// code.
		String local = up.newLocalMap("Trip plan", "{\"type\":\"FeatureCollection\",\"features\":[" + String.format(MARKER, "Trailhead") + "]}");

		JsonObject pushed = up.app.get("/api/v0/map/" + local + "/sync?secretKey=" + up.app.key()).json().getAsJsonObject("result");
		String code = pushed.get("id").getAsString();
		// Pushing a local map gets it a new code from upstream, so the reply id must differ from
		// the local code.
		assertNotEquals(local, code);

		// Upstream now owns the map under the test account, and its state from revision 0 carries
		// the pushed marker's title.
		Store.Item upstream = up.store.object("CollaborativeMap", code);
		assertEquals(Store.TEST_ACCOUNT, upstream.accountId);
		assertEquals("Trailhead", up.store.mapSince(code, 0).getAsJsonObject("state").getAsJsonArray("features").get(0)
				.getAsJsonObject().getAsJsonObject("properties").get("title").getAsString());
		assertEquals(State.SYNCED, state(code));
		// The local record is re-keyed: nothing remains under the old code, and the marker now
		// sits under the new one.
		assertNull(up.call(() -> up.dao().getAccountObject(CollaborativeMap.class, local)));
		assertEquals(List.of("Trailhead"), localTitles(Marker.class, code));
		// the page may still use the old code
		assertEquals(200, up.app.get("/api/v1/map/" + local + "/since/0?secretKey=" + up.app.key()).status);
	}

	@Test
	public void editsWaitOutANetworkFailureThenTheSyncThreadPushesThemInTypeOrder() throws Exception {
		up = Upstream.signedIn();
		// Pull TEAM1 first, so that the edits below apply to a map that is held locally.
		assertEquals(200, up.app.get("/api/v0/map/TEAM1/sync?secretKey=" + up.app.key()).status);
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening
		// there, so every push to this URL fails with a network error.
		int deadPort;
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		RuntimeProperties.setUpstreamServer("http://localhost:" + deadPort);
		// a marker, then the folder that the dependency order puts before markers, then a deletion
		String key = "?secretKey=" + up.app.key();
		// Each edit succeeds locally with 200 even though upstream is unreachable; the edits are
		// queued rather than sent.
		assertEquals(200, up.app.post("/api/v1/map/TEAM1/Marker" + key, "json", String.format(MARKER, "Cache")).status);
		assertEquals(200, up.app.post("/api/v1/map/TEAM1/Folder" + key, "json", "{\"type\":\"Feature\",\"properties\":{\"class\":\"Folder\",\"title\":\"Supplies\"}}").status);
		assertEquals(200, up.app.send("DELETE", "/api/v1/map/TEAM1/Marker/M1" + key, null, null).status);
		// Leaves time for any background push attempt. The queue must still hold all three edits
		// with zero tries, so a network failure does not count as a try.
		Thread.sleep(500);
		List<PendingSyncItem> queued = up.call(() -> up.dao().getGenericObjects(PendingSyncItem.class));
		assertEquals(3, queued.size());
		for (PendingSyncItem i : queued) assertEquals(0, (int) i.getTries());
		// The dependency order from DataManager is used to check the upstream order below.
		List<String> order = up.call(() -> up.app.get(DataManager.class).getOrderedTypes());
		assertTrue(order.indexOf("Folder") < order.indexOf("Marker"));

		// Point the app back at the live server, wake the sync thread, and poll for up to 15000 ms
		// until the queue is empty.
		RuntimeProperties.setUpstreamServer(up.server.getUrl());
		up.api().notifySyncThread();
		up.waitFor("the queue to empty", 15000, () -> up.dao().getGenericObjects(PendingSyncItem.class).isEmpty());

		List<String> upstreamOrder = new ArrayList<>();
		synchronized (up.store) {
			// Each upstream type is listed in map order, with - marking a deletion.
			for (Store.Item i : up.store.mapObjects.get("TEAM1").values()) upstreamOrder.add(i.type + (i.deleted ? "-" : ""));
		}
		// The seeded M1 stays first, marked deleted, and the seeded Shape follows. The new Folder
		// comes before the new Marker even though the marker was posted first, because pushes go
		// in type order rather than edit order.
		assertEquals(List.of("Marker-", "Shape", "Folder", "Marker"), upstreamOrder);
	}

	@Test
	public void anOpenMapIsPulledByTheSyncThread() throws Exception {
		up = Upstream.signedIn();
		// Reading TEAM1 through since/0 opens it in the app, which makes it a candidate for the
		// sync thread's pull.
		BootedApp.Reply since = up.app.get("/api/v1/map/TEAM1/since/0?secretKey=" + up.app.key());
		assertEquals("ok", since.json().get("status").getAsString());
		// This object is added upstream only, so it can reach the local DAO only through a pull.
		up.store.putMapObject("TEAM1", "Marker", "M9", JsonParser.parseString(String.format(MARKER, "Lookout")).getAsJsonObject());
		up.api().notifySyncThread();
		up.waitFor("the open map to be pulled", 15000, () -> localTitles(Marker.class, "TEAM1").contains("Lookout"));
		assertEquals(State.SYNCED, state("TEAM1"));
	}

	@Test
	public void aRefusedEditIsRetriedTenTimesThenDropped() throws Exception {
		up = Upstream.signedIn();
		// Relate the test account to OPEN1 upstream, then sync the account so the map is known
		// locally.
		up.store.mapAuth(Store.TEST_ACCOUNT, "OPEN1", null, null);
		up.call(() -> up.api().syncAccount(up.dao().getOfflineAccount()));
		// the map is read-only upstream, so the stand-in refuses the push (403)
		up.call(() -> {
			// Queues a CREATE of marker LOCAL1; the sync thread makes the first push.
			Marker m = new Marker();
			m.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(String.format(MARKER, "Mine")));
			m.setId("LOCAL1");
			up.api().pushMapObject("CREATE", "OPEN1", Marker.class, "LOCAL1", m);
			return null;
		});
		// get(0) assumes this is the only queued item. Its tries reach 1 after the first refused
		// push.
		up.waitFor("the sync thread's first try", 15000, () -> up.dao().getGenericObjects(PendingSyncItem.class).get(0).getTries() == 1);
		// Each manual push of the refused item adds exactly one try, taking tries from 2 to 10.
		for (int i = 2; i <= 10; i++) {
			up.call(() -> { up.api().pushPendingSyncItems(); return null; });
			assertEquals(i, (int) up.call(() -> up.dao().getGenericObjects(PendingSyncItem.class).get(0).getTries()));
		}
		// Once tries is 10, the next push removes the item from the queue instead of retrying, and
		// nothing ever reached upstream.
		up.call(() -> { up.api().pushPendingSyncItems(); return null; });
		assertTrue(up.call(() -> up.dao().getGenericObjects(PendingSyncItem.class)).isEmpty());
		assertFalse(up.store.mapObjects.get("OPEN1").containsKey("Marker/LOCAL1"));
	}

	@Test
	public void aRecordedTrackIsPushedAndAnUnsyncedOneFetchedWhole() throws Exception {
		up = Upstream.signedIn();
		// Builds a two-point way, saves it as a PENDING user track, and returns the track's local
		// code.
		String pendingCode = up.call(() -> {
			// as TrackRecorder saves a finished recording
			Way way = new Way();
			way.append(39.0, -120.0, 2000, 1000L, 1000L);
			way.append(39.01, -120.01, 2010, 61000L, 61000L);
			UserTrack track = new UserTrack();
			track.setAccount(up.dao().getOfflineAccount());
			track.setTitle("Evening loop");
			track.setWay(way);
			track.setState(State.PENDING);
			up.app.get(UserTrackService.class).create(track, up.dao().getOfflineAccount());
			return track.getCode();
		});
		up.api().notifySyncThread();
		// A pushed track is re-keyed, so the wait ends when nothing remains under the local code.
		up.waitFor("the track to be pushed", 15000, () -> up.dao().getAccountObject(UserTrack.class, pendingCode) == null);

		Store.Item pushed = null;
		synchronized (up.store) {
			// Finds the pushed track upstream by its title. pushed stays null if nothing matches,
			// and the next line then throws NullPointerException.
			for (Store.Item i : up.store.objects.values()) if (i.feature.getAsJsonObject("properties").toString().contains("\"Evening loop\"")) pushed = i;
		}
		assertEquals(Store.TEST_ACCOUNT, pushed.accountId);
		// Both recorded points reach upstream as the coordinates of the geometry.
		assertEquals(2, pushed.feature.getAsJsonObject("geometry").getAsJsonArray("coordinates").size());
		String code = pushed.code;
		assertEquals("Evening loop", up.call(() -> up.dao().getAccountObject(UserTrack.class, code).getTitle()));

		// the seeded track came as a summary; the account object thread fetches it whole
		up.api().notifyMapSyncThread();
		// TRK001 turns SYNCED once its full way has been fetched, and the whole way has three
		// coordinates.
		up.waitFor("the whole track", 15000, () -> up.dao().getAccountObject(UserTrack.class, "TRK001").getState() == State.SYNCED);
		assertEquals(3, up.call(() -> up.dao().getAccountObject(UserTrack.class, "TRK001").getWay().getLatLngCoordinates().length).intValue());
	}
}
