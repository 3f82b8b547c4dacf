/*
 * Stores accounts, account objects, map objects, generic objects and settings as serialized
 * GeoJSON text in SQLite tables named genericobject, accountobject, mapobject and applocal,
 * through an injected ISQLiteSource. Most reads select the first block of a text column together
 * with its full length and rowid, and getLargeValue joins values longer than one block by running
 * further SUBSTR queries. A per-thread map caches accounts and account objects under keys built
 * from the simple class name and the id. open() must run on a thread before any cached read or
 * save, because that is where the map is created. Saves replace a row by running a delete and then
 * an insert in one transaction, and accounts come back with lazy collections that query their
 * account objects and relations only when initialized.
 */
package org.welvavio.compatibility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.IPreSave;
import org.welvavio.base.model.SarModelObject;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.AccountObjectService;
import org.welvavio.common.dao.DAOSupport;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.AccountRel;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.common.model.Icon;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.PDFLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.model.UserAccountMapRel;
import org.welvavio.common.model.UserGeoImage;
import org.welvavio.common.model.UserGroup;
import org.welvavio.common.model.UserLayer;
import org.welvavio.common.model.UserTrack;
import org.welvavio.common.request.RequestProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SQLiteDAO implements ICommonDAO {

	/**
	 * Selects the first 1024000 characters of a column, its full length and its rowid. These sit
	 * at indexes SELECT_CHUNK, SELECT_LEN and SELECT_ID, so any extra columns appended to a query
	 * start at index SELECT_NUM_COLS.
	 */
	private static final String SELECT_BLOCK_PREFIX_TEMPLATE = "SELECT SUBSTR(%COL%,1,1024000),LENGTH(%COL%),rowid";
	
	private static final String SELECT_BLOCK_PREFIX = SELECT_BLOCK_PREFIX_TEMPLATE.replace("%COL%", "serialized");
	
	/**
	 * Adds map_id as a fourth column, which callers read at index SELECT_CHUNK + SELECT_NUM_COLS,
	 * that is 3.
	 */
	private static final String SELECT_BLOCK_PREFIX_WITH_TENANT = SELECT_BLOCK_PREFIX + ",map_id";
			
	/**
	 * Must match the SUBSTR length in the template. readLargeColumn steps by this amount, so a
	 * mismatch would skip or repeat characters.
	 */
	private static final int SELECT_BLOCK_SIZE = 1024000;
	private static final int SELECT_CHUNK = 0;
	private static final int SELECT_LEN = 1;
	private static final int SELECT_ID = 2;
	
	/**
	 * Index 3, the first column appended after the three prefix columns.
	 */
	private static final int SELECT_NUM_COLS = SELECT_ID+1;

	/**
	 * Holds whichever instance was constructed last, and getInstance returns it.
	 */
	private static SQLiteDAO instance;
	/**
	 * Stays null for a thread until open() runs on it. Entries map keys such as "UserAccount-abc"
	 * to loaded objects.
	 */
	private static ThreadLocal<Map<String,Object>> tObjCache = new ThreadLocal<Map<String,Object>>();
	
	/**
	 * Types that buildAccount gives lazy collections. Each one is wired only if the manager has a
	 * service under its simple name.
	 */
	@SuppressWarnings("rawtypes")
	private static Class[] ACCOUNTOBJECT_CLASSES = new Class[] {CollaborativeMap.class, PDFLink.class, UserLayer.class, UserGeoImage.class, Icon.class, UserTrack.class};
	
	@Autowired
	public AccountObjectManager accountObjectManager;
	
	/**
	 * Records per-tenant update and delete times for map objects. These are read by
	 * getMapObjectsSince and the hasMapObjects...Since checks.
	 */
	private DAOSupport<SarModelObject> mapSupport = new DAOSupport<SarModelObject>();
	
	@Autowired
	private ISQLiteSource source;
	
	public SQLiteDAO() {
		instance = this;
	}
	
	public SQLiteDAO(ISQLiteSource source) {
		this.source = source;
		instance = this;
	}
	
	public static SQLiteDAO getInstance() {
		return instance;
	}
	
	/**
	 * Builds the object through its public no-argument constructor, then fills it from the JSON.
	 * Any failure is printed and null is returned, so callers receive null for rows they cannot
	 * read.
	 */
	private <T extends IGeoJSONSerializable> T deserialize(Class<T> clazz, IJSONObject json) {
		try {
			T obj = clazz.getConstructor().newInstance();
			obj.fromGeoJSON(json);
			return obj;
		} catch (Throwable t) {
			System.out.println("Unable to deserialize " + clazz.getSimpleName() + ": " + json.toString());
			System.out.println(t.getClass().getSimpleName() +": " + t.getMessage());
			return null;
		}
	}
	
	@Override
	public void open() {
		// The map is created once per thread and cleared on every open, so each unit of work
		// starts with an empty cache.
		if(SQLiteDAO.tObjCache.get() == null) {
			SQLiteDAO.tObjCache.set(new HashMap<String,Object>());
		}
		SQLiteDAO.tObjCache.get().clear();
	}
	
	@Override
	public void close() {
		// Requires that open() has already run on this thread, since the thread-local is read
		// directly.
		SQLiteDAO.tObjCache.get().clear();
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getFromCache(Class<T> clazz, String id) {
		// Objects of different classes can share an id without clashing, for example
		// "UserAccount-7" and "UserGroup-7".
		String key = clazz.getSimpleName() + "-" + id;
		Object obj = SQLiteDAO.tObjCache.get().get(key);
		if (obj != null) return (T) obj;
		return null;
	}
	
	private void putInCache(Object obj, String id) {
		String key = obj.getClass().getSimpleName() + "-" + id;
		SQLiteDAO.tObjCache.get().put(key, obj);
	}
	
	@Override
	public void flush() {
	}
	
	/**
	 * Builds a collection whose initialize() loads every accountobject row of this type for the
	 * account. It deserializes each row, preferring the partial JSON, and attaches the given
	 * account to each object.
	 */
	private <T extends AccountObject> SQLiteDAOLazyCollection<T> getLazyCollection(final UserAccount account, final Class<T> clazz) {
		return new SQLiteDAOLazyCollection<T>() {
			@Override
			protected void initialize() {
				internal = new ArrayList<T>();
				String[][] results = source.query(SELECT_BLOCK_PREFIX + ", partialserialized from accountobject where type=? and account_id=?", new String[] {clazz.getSimpleName(), account.getId()});
				for (String[] result : results) {
					// partialserialized is the fourth selected column, at index 3, and may be null
					// when only full JSON was stored.
					String partialJson = result[SELECT_CHUNK+ SELECT_NUM_COLS];
					String fullJson = getSerializedValue(result,"accountobject");
					T obj = deserializeAccountObject(clazz, partialJson, fullJson);
					obj.setAccount(account);
					internal.add(obj);
				}
			}
		};			
	}
	
	/**
	 * Without a manager the account is returned with no collections set. The relation collections
	 * below read every row of their type and filter by account id in memory.
	 */
	private UserAccount buildAccount(UserAccount account) {
		if (accountObjectManager == null) return account;

		for (@SuppressWarnings("rawtypes") Class cls : ACCOUNTOBJECT_CLASSES) {
			AccountObjectService service = accountObjectManager.getService(cls.getSimpleName());
			if (service != null) {
				service.setCollection(account, getLazyCollection(account, cls));
			}
		}

		account.setMapRels(new SQLiteDAOLazyCollection<UserAccountMapRel>() {
			@Override
			protected void initialize() {
				internal = new ArrayList<UserAccountMapRel>();
				List<UserAccountMapRel> mapRels = getGenericObjects(UserAccountMapRel.class);
				for (UserAccountMapRel rel : mapRels) {
					if (account.getId().equals(rel.getAccountId())) {
						rel.setAccount(account);
						// A relation whose map cannot be loaded is left out of the collection.
						rel.setMap(getAccountObject(CollaborativeMap.class, rel.getMapId()));
						if (rel.getMap() != null) {
							internal.add(rel);
						}
					}
				}
			}
		});

		account.setGroupRels(new SQLiteDAOLazyCollection<UserAccountGroupRel>() {
			@Override
			protected void initialize() {
				internal = new ArrayList<UserAccountGroupRel>();
				List<UserAccountGroupRel> groupRels = getGenericObjects(UserAccountGroupRel.class);
				for (UserAccountGroupRel rel : groupRels) {
					if (account.getId().equals(rel.getAccountId())) {
						rel.setAccount(account);
						UserGroup group = getGenericObject(UserGroup.class, rel.getGroupId());
						// A relation whose group row is missing is skipped.
						if (group == null) continue;
						rel.setGroup(group);
						// Each group's reference account is loaded through getAccountById, so it
						// may come from the thread cache.
						group.setReferenceAccount(getAccountById(group.getReferenceAccountId()));
						account.getGroupRels().add(rel);
					}
				}
			}
		});
		
		return account;
	}
	
	/**
	 * saveAccount writes authId and authKey into properties. They are copied back here only when
	 * authId is present.
	 */
	private UserAccount deserializeAccount(IJSONObject json) {
		UserAccount account = deserialize(UserAccount.class, json);
		IJSONObject properties = json.getJSONObject("properties");
		if (properties.has("authId", true)) {
			account.setAuthId(properties.getString("authId"));
			account.setAuthKey(properties.getString("authKey"));
		}
		return account;
	}
	
	@Override
	public UserAccount getAccountById(String id) {
		UserAccount account = getFromCache(UserAccount.class, id);
		if (account != null) return account;
		
		// This query selects only the serialized column with no SUBSTR, so column 0 already holds
		// the whole value.
		String[][] results = source.query("select serialized from genericobject where type=? and id=?", new String[] {"UserAccount",  id});
		if (results.length > 0) {
			account = buildAccount(deserializeAccount(RuntimeProperties.getJSONProvider().getJSONObject(results[0][SELECT_CHUNK])));
			putInCache(account, id);
			return account;
		}
		return null;
	}
	
	@Override
	public UserAccount getOfflineAccount() {
		// The offline account is the first UserAccount row whose properties carry an authId. It is
		// cached under both "offline" and its own id.
		UserAccount account = getFromCache(UserAccount.class, "offline");
		if (account != null) return account;
		
		String[][] results = source.query("select serialized from genericobject where type=?", new String[] {"UserAccount"});
		if (results.length > 0) {
			for (String[] result : results) {
				IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(result[SELECT_CHUNK]);
				if (json.getJSONObject("properties").has("authId", true)) {
					account = buildAccount(deserializeAccount(json));
					putInCache(account, "offline");
					putInCache(account, account.getId());
					return account;
				}
			}
		}
		return null;
	}
	
	@Override
	public void saveAccount(UserAccount account, boolean flush) {
		IJSONObject json = account.toGeoJSON(true);
		if (account.getAuthId() != null) {
			json.getJSONObject("properties").put("authId", account.getAuthId());
			json.getJSONObject("properties").put("authKey", account.getAuthKey());
		}
		// Both cache keys are dropped because the saved account may be the one cached as offline.
		// The next read then rebuilds it from the new row.
		tObjCache.get().remove("UserAccount-offline");
		tObjCache.get().remove("UserAccount-" + account.getId());
		source.executeInTransaction(new String[][] {
				{"delete from genericobject where type=? and id=?", UserAccount.class.getSimpleName(), account.getId()},
				{"insert into genericobject (type, id, serialized) values(?, ?, ?)", UserAccount.class.getSimpleName(), account.getId(), json.toString()}});
	}
	
	@Override
	public void deleteAccount(UserAccount account) {
		deleteGenericObject(account);
	}
	
	@Override
	public <T extends AccountRel> T getAccountRel(Class<T> clazz, String id) {
		return getGenericObject(clazz, id);
	}
	
	@Override
	public <T extends AccountRel> List<T> getAccountRels(Class<T> clazz) {
		return getGenericObjects(clazz);
	}
	
	@Override
	public void saveAccountRel(AccountRel rel) {
		// The timestamp is set before serializing, so the stored JSON carries the save time.
		rel.setTimestamp(System.currentTimeMillis());
		saveGenericObject(rel);
	}
	
	@Override
	public void deleteAccountRel(AccountRel rel) {
		deleteGenericObject(rel);
	}
	
	/**
	 * This DAO always answers false to both relation-change checks.
	 */
	@Override
	public boolean hasRelsUpdatedSince(UserAccount account, long timestamp) {
		return false;
	}
	
	@Override
	public boolean hasRelsDeletedSince(UserAccount account, long timestamp) {
		return false;
	}

	@SuppressWarnings("unchecked")
	private <T extends AccountObject> T deserializeAccountObject(Class<T> clazz, String partial, String full) {
		// The partial JSON is parsed when present, and the full text is kept aside through
		// setFullGeoJSON.
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(partial != null ? partial : full);
		T obj = deserialize(clazz, json);
		if (partial != null) obj.setFullGeoJSON(full);
		// A cached instance wins over the one just parsed, so repeated reads within one open/close
		// share a single object. In that case the new object is discarded before its properties
		// are set.
		T existing = getFromCache(clazz, obj.getCode());
		if (existing != null) return existing;
		// The properties must hold accountId, state and timestamp, and lastSync as well for
		// CollaborativeMap. saveAccountObject writes timestamp and lastSync into properties.
		obj.setAccountId(json.getJSONObject("properties").getString("accountId"));
		obj.setState(json.getJSONObject("properties").getEnum(AccountObject.State.class, "state"));
		obj.setTimestamp(json.getJSONObject("properties").getLong("timestamp"));
		if(clazz == CollaborativeMap.class) {
			((CollaborativeMap)obj).setLastSync(json.getJSONObject("properties").getLong("lastSync"));
		}
		putInCache(obj, obj.getCode());
		return obj;		
	}
	
	@Override
	public <T extends AccountObject> T getAccountObject(Class<T> clazz, String code) {
		String[][] results = source.query(SELECT_BLOCK_PREFIX + ", partialserialized, account_id from accountobject where type=? and id=?", new String[] {clazz.getSimpleName(), code});
		if (results.length > 0) {
			String partialJson = results[0][SELECT_CHUNK+ SELECT_NUM_COLS];
			String fullJson = getSerializedValue(results[0],"accountobject");
			T obj = deserializeAccountObject(clazz, partialJson, fullJson);
			// account_id is the fifth selected column, at index 4.
			obj.setAccount(getAccountById(results[0][SELECT_CHUNK+SELECT_NUM_COLS+1]));
			return obj;
		}
		return null;
	}
	
	@Override
	public <T extends AccountObject> List<T> getAccountObjects(Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX + ", partialserialized FROM accountobject WHERE type=?", new String[] {clazz.getSimpleName()});
		for (String[] result : results) {
			String partialJson = result[SELECT_CHUNK+ SELECT_NUM_COLS];
			String fullJson = getSerializedValue(result,"accountobject");
			list.add(deserializeAccountObject(clazz, partialJson, fullJson));
		}
		return list;
	}
	
	@Override
	public void saveAccountObject(AccountObject obj) {
		obj.setTimestamp(System.currentTimeMillis());
		
		String type = obj.getClass().getSimpleName();
		// Requires the manager and a service for this type. isPartial decides whether a second,
		// reduced GeoJSON goes into partialserialized.
		boolean isPartial = accountObjectManager.getService(type).isPartial();

		IJSONObject full = obj.toGeoJSON(true);

		IJSONObject partial = null;
		if (isPartial) {
			partial = obj.toGeoJSON(false);
		}
			
		// The timestamp is written into properties so that deserializeAccountObject can restore
		// it.
		full.getJSONObject("properties").put("timestamp", obj.getTimestamp());
		if (partial != null) partial.getJSONObject("properties").put("timestamp", obj.getTimestamp());
		if (obj.getState() == AccountObject.State.PENDING) {
			obj.setUpdated(System.currentTimeMillis());
		}
		if (obj instanceof CollaborativeMap) {
			full.getJSONObject("properties").put("lastSync", ((CollaborativeMap) obj).getLastSync());
			partial.getJSONObject("properties").put("lastSync", ((CollaborativeMap) obj).getLastSync());
		}
		// This check runs after serializing but before any SQL, so a null code leaves the table
		// unchanged.
		if (obj.getCode() == null) {
			throw new IllegalArgumentException("Account object code cannot be null");
		}
		source.executeInTransaction(new String[][] {
			{"delete from accountobject where type=? and id=?", type, obj.getCode()},
			{"insert into accountobject (type, id, account_id, partialserialized, serialized, timestamp) values(?, ?, ?, ?, ?, ?)", type, obj.getCode(), obj.getAccountId(), partial != null ? partial.toString() : null, full.toString(), obj.getTimestamp().toString()}});
		// Caching the saved instance makes later reads on this thread return this same object.
		putInCache(obj, obj.getCode());
	}
	
	/**
	 * Clears the three object tables but leaves the applocal settings in place.
	 */
	public void deleteUserData() {
		source.execute("delete from genericobject", new String[0]);
		source.execute("delete from accountobject", new String[0]);
		source.execute("delete from mapobject", new String[0]);
	}
	
	@Override
	public void deleteAccountObject(AccountObject obj) {
		source.execute("delete from accountobject where type=? and id=?", new String[] {obj.getClass().getSimpleName(), obj.getCode()});
	}
	
	@Override
	public <T extends AccountObject> List<T> getAccountObjectsSince(Class<T> clazz, long timestamp) {
		// A timestamp of 0 means all objects of the type are returned, regardless of their stored
		// timestamp.
		if (0 == timestamp) {
			return getAccountObjects(clazz);
		}
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX + ", partialserialized FROM accountobject WHERE type=? and timestamp > ?", new String[] {clazz.getSimpleName(), Long.toString(timestamp)});
		for (String[] result : results) {
			String partialJson = result[SELECT_CHUNK+ SELECT_NUM_COLS];
			String fullJson = getSerializedValue(result,"accountobject");
			list.add(deserializeAccountObject(clazz, partialJson, fullJson));
		}			
		return list;
	}
	
	/**
	 * The object timestamp goes at the top level, the property timestamp inside properties and the
	 * geometry timestamp inside geometry. deserializeMapObject reads them back from the same
	 * places.
	 */
	private IJSONObject serializeMapObject(MapObject obj) {
		IJSONObject json = obj.toGeoJSON();
		json.put("timestamp", obj.getTimestamp());
		json.getJSONObject("properties").put("timestamp", obj.getPropTimestamp());
		if (json.has("geometry", false) && obj instanceof GeoMapObject) {
			GeometryObject geometry = ((GeoMapObject) obj).getGeometry(false);
			if (geometry!= null) {
				json.getJSONObject("geometry").put("timestamp", geometry.getTimestamp());
			}
		}
		return json;
	}
	
	private <T extends MapObject> T deserializeMapObject(Class<T> clazz, IJSONObject json) {
		T obj = deserialize(clazz, json);
		// A top-level timestamp marks the layout written by serializeMapObject. Otherwise both
		// timestamps are read from properties as timestamp and propTimestamp.
		if (json.has("timestamp", true)) {
			obj.setTimestamp(json.getLong("timestamp"));
			obj.setPropTimestamp(json.getJSONObject("properties").getLong("timestamp"));
		} else {
			obj.setTimestamp(json.getJSONObject("properties").getLong("timestamp"));
			obj.setPropTimestamp(json.getJSONObject("properties").getLong("propTimestamp"));
		}
		if (json.has("geometry", true) && obj instanceof GeoMapObject) {
			GeometryObject geometry = ((GeoMapObject) obj).getGeometry(false);
			if (geometry != null) {
				geometry.setTimestamp(json.getJSONObject("geometry").getLong("timestamp"));
			}
		}
		return obj;
	}
	
	@Override
	public <T extends MapObject> T getMapObject(Class<T> clazz, Serializable id) {
		// The tenant comes from the request properties.
		return getMapObjectForMap(clazz, id, RequestProperties.getTenant());
	}
	
	@Override
	public <T extends MapObject> T getMapObjectForMap(Class<T> clazz, Serializable id, String tenant) {
		String[][] results = null;
		// With a null tenant, the first row with this type and id from any map is returned.
		if(tenant == null) {
			results = source.query(SELECT_BLOCK_PREFIX + " FROM mapobject where type=? and id=?", new String[] {clazz.getSimpleName(), id.toString()});
		} else {
			results = source.query(SELECT_BLOCK_PREFIX + " FROM mapobject where type=? and id=? and map_id=?", new String[] {clazz.getSimpleName(), id.toString(), tenant});
		}
		if (results.length > 0) {
			String json = getSerializedValue(results[0],"mapobject");
			return deserializeMapObject(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json));
		}
		return null;

	}
	
	@Override
	public <T extends MapObject> List<T> getMapObjects(Class<T> clazz) {
		return getMapObjects(clazz, RequestProperties.getTenant());
	}
	
	@Override
	public <T extends MapObject> List<T> getMapObjects(Class<T> clazz, String tenant) {
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX + " from mapobject where type=? and map_id=?", new String[] {clazz.getSimpleName(), tenant});
		for (String[] result : results) {
			String json = getSerializedValue(result,"mapobject");
			list.add(deserializeMapObject(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json)));
		}
		return list;
	}
	
	@Override
	public <T extends MapObject> List<T> getAllMapObjects(Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX_WITH_TENANT + " from mapobject where type=?", new String[] {clazz.getSimpleName()});
		for (String[] result : results) {
			String json = getSerializedValue(result,"mapobject");
			T obj = deserializeMapObject(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json));
			// map_id, at index 3, becomes the object's tenant.
			obj.setTenant(result[SELECT_CHUNK + SELECT_NUM_COLS]);
			list.add(obj);
		}
		return list;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void saveMapObject(MapObject obj) {
		// The update time is recorded before the write, so it is set even when the write then
		// fails. Any exception is printed and not rethrown.
		mapSupport.setUpdated(RequestProperties.getTenant(), obj.getClass(), System.currentTimeMillis());
		try {
			obj.markTimestamp(System.currentTimeMillis());
		
			IJSONObject json = serializeMapObject(obj);
			source.executeInTransaction(new String[][] {
				{"delete from mapobject where type=? and id=? and map_id=?", obj.getClass().getSimpleName(), obj.getId(), obj.getTenant()},
				{"insert into mapobject (type, id, map_id, serialized, timestamp) values(?, ?, ?, ?, ?)", obj.getClass().getSimpleName(), obj.getId(), obj.getTenant(), json.toString(), obj.getTimestamp().toString()}});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void deleteMapObject(MapObject obj) {
		// The deletion time and the map_id used in the delete both come from the request tenant,
		// not from obj.getTenant().
		mapSupport.setDeleted(RequestProperties.getTenant(), System.currentTimeMillis());
		try {
			source.execute("delete from mapobject where type=? and id=? and map_id=?", new String[] {obj.getClass().getSimpleName(), obj.getId(), RequestProperties.getTenant()});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public <T extends MapObject> List<T> getMapObjectsSince(Class<T> clazz, long time) {
		// A FALSE answer returns an empty list without querying. A null answer leads to the
		// tracker being seeded below with the newest timestamp found.
		Boolean since = mapSupport.getUpdatedSince(RequestProperties.getTenant(), clazz, time);
		if (since == Boolean.FALSE) return new ArrayList<T>();
		
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX + " from mapobject where type=? and map_id=? and timestamp > ?", new String[] {clazz.getSimpleName(), RequestProperties.getTenant(), Long.toString(time)});
		for (String[] result : results) {
			String json = getSerializedValue(result,"mapobject");
			list.add(deserializeMapObject(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json)));
		}
		
		// For example, objects with timestamps 100 and 250 give 250, and an empty list gives 0.
		long updated = 0;
		for (T obj : list) {
			updated = Math.max(updated, obj.getTimestamp());
		}
		if (since == null) {
			mapSupport.setUpdated(RequestProperties.getTenant(), clazz, updated);
		}
		
		return list;
	}
	
	@Override
	public boolean hasMapObjectsUpdatedSince(long timestamp) {
		// These compare the tracker's last update or delete time for the current tenant against
		// the given timestamp.
		return mapSupport.getLastUpdated(RequestProperties.getTenant()) > timestamp;
	}
	
	@Override
	public boolean hasMapObjectsDeletedSince(long timestamp) {
		return mapSupport.getLastDeleted(RequestProperties.getTenant()) > timestamp;
	}
	
	@Override
	public <T extends IGeoJSONSerializable> T getGenericObject(Class<T> clazz, Serializable id) {
		String[][] results = source.query(SELECT_BLOCK_PREFIX + " from genericobject where type=? and id=?", new String[] {clazz.getSimpleName(), id.toString()});
		if (results.length > 0) {
			String json = getSerializedValue(results[0],"genericobject");
			return deserialize(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json));
		}
		return null;
	}
	
	@Override
	public <T extends IGeoJSONSerializable> List<T> getGenericObjects(Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		String[][] results = source.query(SELECT_BLOCK_PREFIX + " from genericobject where type=?", new String[] {clazz.getSimpleName()});
		for (String[] result : results) {
			String json = getSerializedValue(result,"genericobject");
			list.add(deserialize(clazz, RuntimeProperties.getJSONProvider().getJSONObject(json)));
		}
		return list;
	}
	
	@Override
	public <T extends IGeoJSONSerializable> void saveGenericObject(T obj) {
		// preSave runs before serializing, so any changes it makes are stored.
		if (obj instanceof IPreSave) {
			((IPreSave) obj).preSave();
		}
		try {
			IJSONObject json = obj.toGeoJSON();
			// The row id is taken from the JSON "id" field. deleteGenericObject uses the same
			// field, so both address the same row.
			source.executeInTransaction(new String[][] {
				{"delete from genericobject where type=? and id=?", obj.getClass().getSimpleName(), json.getString("id")},
				{"insert into genericobject (type, id, serialized) values(?, ?, ?)", obj.getClass().getSimpleName(), json.getString("id"), json.toString()}});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public <T extends IGeoJSONSerializable> void deleteGenericObject(T obj) {
		try {
			IJSONObject json = obj.toGeoJSON();
			source.execute("delete from genericobject where type=? and id=?", new String[] {obj.getClass().getSimpleName(), json.getString("id")});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getSetting(String key) {
		// Uses the same block read as object rows, applied to the value column.
		String[][] results = source.query((SELECT_BLOCK_PREFIX_TEMPLATE.replace("%COL%", "value")) + " from applocal where id=?", new String[] {key});
		if(results.length > 0) {
			return getLargeValue(results[0],"applocal","value");
		} else {
			return null;
		}
	}

	@Override
	public String getSetting(String key, String defaultValue) {
		String result = getSetting(key);
		return result != null ? result : defaultValue;
	}
	
	@Override
	public void putSetting(String key, String value) {
		// The delete always runs, and the insert is added only for a non-null value, so
		// putSetting(key, null) removes the setting.
		String[][] commands = new String[][] {
				{"delete from applocal where id=?", key} 
			};
		if(value != null) {
			commands = new String[][] {
				commands[0],
				{"insert into applocal (id, value) values(?, ?)", key, value}
			};
		}
		source.executeInTransaction(commands);
	}
	
	@Override
	public void clearSettings() {
		String[][] commands = new String[][] { {"delete from applocal"} };
		source.executeInTransaction(commands);
	}
	
	@Override
	public List<LocatorGroup> getLocationSubscriptions(String code) {
		List<LocatorGroup> list = new ArrayList<LocatorGroup>();
		// For code A1 the pattern is %"code":"A1"%. The LIKE matches that text anywhere in the
		// row, so each match is confirmed below by comparing the group's code.
		String match = "%\"code\":\"" + code + "\"%";
		String[][] results = source.query(SELECT_BLOCK_PREFIX + ",map_id from mapobject where type=? and serialized like ?", new String[] {LocatorGroup.class.getSimpleName(), match });
		for (String[] result : results) {
			String json = getSerializedValue(result,"mapobject");
			LocatorGroup group = deserializeMapObject(LocatorGroup.class, RuntimeProperties.getJSONProvider().getJSONObject(json));
			// map_id, at index 3, becomes the group's tenant.
			group.setTenant(result[SELECT_CHUNK+ SELECT_NUM_COLS]);
			if (code != null && code.equals(group.getCode())) {
				// A null expiry means the subscription never expires, and expired groups are left
				// out.
				if (group.getExpires() == null || group.getExpires() > System.currentTimeMillis()) {
					list.add(group);
				}
			}
		}
		return list;
	}
	
	private String getSerializedValue(String[] result, String table) {
		return getLargeValue(result, table, "serialized");
	}
	
	// Values longer than one block are truncated by the select and read back in further blocks.
	private String getLargeValue(String[] result, String table, String col) {
		// When the first block is as long as the stored length, the value fitted in one block and
		// no further query is needed.
		if (result[SELECT_CHUNK].length() == Integer.parseInt(result[SELECT_LEN])) return result[SELECT_CHUNK];
				
		return readLargeColumn(table,col,result);
	}
	
	/**
	 * The offsets count characters from 0, while SUBSTR starts at 1, hence offset+1. For a length
	 * of 2,500,000, the first block covers 1,024,000 characters, then blocks start at SUBSTR
	 * positions 1,024,001 and 2,048,001, and the loop stops at offset 3,072,000.
	 */
	private String readLargeColumn(String table, String col, String[] row) {
		StringBuilder buffer = new StringBuilder(row[SELECT_CHUNK]);
		int total = Integer.parseInt(row[SELECT_LEN]);
		for (int offset = row[SELECT_CHUNK].length(); offset < total; offset += SELECT_BLOCK_SIZE) {
			String[][] results = source.query("SELECT SUBSTR(" + col + "," + (offset+1) + "," + SELECT_BLOCK_SIZE + ") FROM " + table + " WHERE rowid=?", new String[] {row[SELECT_ID]});
			buffer.append(results[0][SELECT_CHUNK]);
		}
		
		return buffer.toString();
	}

}
