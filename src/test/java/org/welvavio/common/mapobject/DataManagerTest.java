/*
 * Unit tests for DataManager without Android, built on a SQLiteDAO in a JUnit temporary folder and
 * a ComponentMap that holds the DAO, the manager and the map services each test registers. setUp
 * opens the DAO and sets the tenant to MAP1 with permission 40 through RequestProperties' static
 * setters. tearDown closes the DAO and resets both values so they do not leak into other tests.
 * The tests cover dependency ordering of types, storing linked objects, change queries since a
 * timestamp, stub output, de-duplication on import, and GeoJSON parsing.
 */
package org.welvavio.common.mapobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.RuntimePropertiesProvider;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Marker;
import org.welvavio.common.model.OperationalPeriod;
import org.welvavio.common.model.Resource;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.location.LocatorService;

/**
 * The rules DataManager rests on, over the JVM SQLite DAO in a temporary folder.
 */
public class DataManagerTest {

	/**
	 * Tenant id given to every test object, and also set on RequestProperties in setUp.
	 */
	private static final String MAP = "MAP1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SQLiteDAO dao;
	private ComponentMap components;
	private DataManager manager;

	@Before
	public void setUp() {
		final String dir = folder.getRoot().getAbsolutePath();
		// The provider supplies only the temporary folder, as both data directories; getProperty
		// always yields the default.
		dao = new SQLiteDAO(new SQLiteJDBCSource(new RuntimePropertiesProvider() {
			public String getProperty(String key) { return null; }
			public String getProperty(String key, String defaultValue) { return defaultValue; }
			public String getVersion() { return null; }
			public String getServerUrl() { return null; }
			public String getDataDirName() { return dir; }
			public String getAppDataDirName() { return dir; }
		}));
		dao.open();
		RequestProperties.setTenant(MAP);
		RequestProperties.setTenantPermission(40);
		components = new ComponentMap();
		// The DAO is registered before DataManager is built from the map and the manager is added
		// after it, so services created in tests find both.
		components.add(ICommonDAO.class, dao);
		manager = new DataManager(components);
		components.add(manager);
	}

	@After
	public void tearDown() {
		dao.close();
		RequestProperties.setTenant(null);
		RequestProperties.setTenantPermission(0);
	}

	/** Registers a subset of the app's services, dependants before what they depend on. */
	private void registerScrambled() {
		// Folder is registered last here, yet getOrderedTypes must put it first.
		new ResourceService(components);
		new ClueService(components);
		new AssignmentService(components);
		new MarkerService(components);
		new OperationalPeriodService(components);
		new FolderService(components);
	}

	/**
	 * Sets the id and the tenant. The id may be null for objects not yet stored, as the dedupe
	 * test uses.
	 */
	private static <T extends MapObject> T inMap(T obj, String id) {
		obj.setId(id);
		obj.setTenant(MAP);
		return obj;
	}

	private static Marker marker(String id, String label, double lat, double lng) {
		Marker marker = inMap(new Marker(), id);
		marker.setLabel(label);
		marker.setPosition(new Waypoint(lat, lng));
		return marker;
	}

	@Test
	public void orderedTypesPutEachTypeAfterItsDependencies() {
		registerScrambled();
		// Each type comes after its dependencies, e.g. Assignment after OperationalPeriod and
		// Resource after Assignment, whatever the registration order.
		assertEquals(java.util.Arrays.asList("Folder", "OperationalPeriod", "Assignment", "Resource", "Clue", "Marker"), manager.getOrderedTypes());
	}

	@Test
	public void circularDependenciesAreRefused() {
		// The instance initializer adds Marker to the Folder service's dependencies, which forms a
		// cycle; ordering must then throw IllegalStateException.
		new MarkerService(components);
		new FolderService(components) {
			{ dependencies.add(Marker.class); }
		};
		try {
			manager.getOrderedTypes();
			fail("a Folder <-> Marker cycle must not be ordered");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void toDBStoresLinkTargetsBeforeTheirDependants() {
		registerScrambled();
		Resource resource = inMap(new Resource(), "R1");
		resource.setName("Team 1");
		resource.setAssignmentId("A1");
		Assignment assignment = inMap(new Assignment(), "A1");
		assignment.setOperationalPeriodId("P1");
		OperationalPeriod period = inMap(new OperationalPeriod(), "P1");
		ClientState state = new ClientState();
		// Dependants are added before their targets, so toDB itself must reorder them.
		state.add("Resource", resource);
		state.add("Assignment", assignment);
		state.add("OperationalPeriod", period);

		manager.toDB(state, false);

		// Each link resolves through the DAO, so it only holds if its target was stored first.
		assertNotNull(resource.getAssignment());
		assertEquals("A1", resource.getAssignment().getId());
		assertNotNull(assignment.getOperationalPeriod());
		assertEquals("P1", assignment.getOperationalPeriod().getId());
		// fromDB reads all three back, one of each type.
		ClientState stored = manager.fromDB();
		assertEquals(1, stored.get("Resource").size());
		assertEquals(1, stored.get("Assignment").size());
		assertEquals(1, stored.get("OperationalPeriod").size());
	}

	@Test
	public void sinceStateLeavesOutDeletedAndUnchangedObjects() throws Exception {
		registerScrambled();
		ClientState state = new ClientState();
		state.add("Marker", marker("a", "Alpha", 45, -120));
		state.add("Marker", marker("b", "Bravo", 46, -120));
		manager.toDB(state, false);
		// Sleeping before and after taking since makes the first writes strictly older and the
		// later ones strictly newer, despite millisecond clock resolution.
		Thread.sleep(5);
		long since = System.currentTimeMillis();
		Thread.sleep(5);

		manager.getService("Marker").remove("a");
		ClientState later = new ClientState();
		later.add("Marker", marker("c", "Charlie", 47, -120));
		manager.toDB(later, false);

		// Removing a makes the DAO report a deletion after since, and getIDs lists only live ids.
		assertTrue(dao.hasMapObjectsDeletedSince(since));
		IJSONArray ids = manager.getIDs().getJSONArray("Marker");
		assertFalse(ids.contains("a"));
		assertTrue(ids.contains("b"));
		assertTrue(ids.contains("c"));
		// Only c changed after since, so the delta holds one feature; b is unchanged and a is
		// deleted.
		IJSONArray features = manager.toGeoJSON(manager.fromDB(new Date(since)), since).getJSONArray("features");
		assertEquals(1, features.size());
		assertEquals("c", features.getJSONObject(0).getString("id"));
		assertEquals("Charlie", features.getJSONObject(0).getJSONObject("properties").getString("title"));
	}

	@Test
	public void propertiesOlderThanSinceGoOutAsStubs() {
		registerScrambled();
		Marker marker = marker("m", "Alpha", 45, -120);
		// Property and geometry timestamps of 100 are older than since 200, so the feature goes
		// out as a stub flagged nop without geometry. Without since, it goes out in full.
		marker.setPropTimestamp(100L);
		marker.getGeometry(false).setTimestamp(100L);
		ClientState state = new ClientState();
		state.add("Marker", marker);

		IJSONObject stub = manager.toGeoJSON(state, 200).getJSONArray("features").getJSONObject(0);
		assertTrue(stub.getJSONObject("properties").getBoolean("nop"));
		assertFalse(stub.has("geometry", false));
		IJSONObject full = manager.toGeoJSON(state).getJSONArray("features").getJSONObject(0);
		assertEquals("Alpha", full.getJSONObject("properties").getString("title"));
		assertTrue(full.has("geometry", false));
	}

	@Test
	public void dedupeRemovesNearbyMatchesOfEveryType() {
		registerScrambled();
		// The Locator service is registered so that locators can be deduped as well.
		new LocatorService(components);
		ClientState imported = new ClientState();
		// near lies 0.00001 degree of latitude, roughly a metre, from the open marker, while far
		// lies 0.1 degree away. The labels differ in case and suffix yet still count as a match.
		Marker near = marker(null, "Camp", 45, -120);
		Marker far = marker(null, "Camp", 45.1, -120);
		imported.add("Marker", near);
		imported.add("Marker", far);
		Locator unit = inMap(new Locator(), null);
		unit.setLabel("Unit");
		unit.setPosition(new Waypoint(44, -121));
		imported.add("Locator", unit);
		ClientState open = new ClientState();
		open.add("Marker", marker("m", "CAMP 2", 45.00001, -120));
		Locator openUnit = inMap(new Locator(), "l");
		openUnit.setLabel("UNIT 1");
		openUnit.setPosition(new Waypoint(44, -121));
		open.add("Locator", openUnit);

		// dedupe removes matches from imported in place and returns how many it removed: the near
		// marker and the locator at the same point.
		assertEquals(2, manager.dedupe(imported, open));
		assertArrayEquals(new Object[] {far}, imported.get("Marker").toArray());
		assertTrue(imported.get("Locator").isEmpty());
	}

	@Test
	public void featuresWithoutClassAreTypedByGeometryAndBadOnesSkippedOnlyWhenLenient() {
		registerScrambled();
		new ShapeService(components);
		new CustomLayerService(components);
		// A Point and a LineString without a class become a Marker and a Shape. The unknown class
		// and the CustomLayer without its type both fail to parse.
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"properties\":{\"title\":\"P\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-120,45]}},"
				+ "{\"type\":\"Feature\",\"properties\":{\"title\":\"L\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-120,45],[-120.1,45.1]]}},"
				+ "{\"type\":\"Feature\",\"properties\":{\"class\":\"Nope\"}},"
				+ "{\"type\":\"Feature\",\"properties\":{\"class\":\"CustomLayer\",\"title\":\"no type\"}}]}");

		// Lenient parsing skips the two bad features, leaving CustomLayer empty; strict parsing
		// throws.
		ClientState state = manager.fromGeoJSON(json, true);
		assertEquals(1, state.get("Marker").size());
		assertEquals(1, state.get("Shape").size());
		assertTrue(state.get("CustomLayer").isEmpty());
		try {
			manager.fromGeoJSON(json);
			fail("a feature that fails to parse must not be dropped silently");
		} catch (RuntimeException expected) {
		}
	}

}
