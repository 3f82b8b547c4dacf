/*
 * Declares the persistence operations the common layer relies on: lifecycle calls, map objects
 * looked up by class, id and optional map id, user accounts and their relations, account-owned
 * objects, generic GeoJSON-serializable objects, location subscriptions per account, and a flat
 * string key/value settings store. Each typed lookup takes a class token that fixes the returned
 * element type. Several queries take a long "since" value to fetch or test for changes after that
 * time. DAOSettings builds typed settings on top of getSetting and putSetting.
 */
package org.welvavio.common.dao;

import java.io.Serializable;
import java.util.List;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.AccountRel;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.UserAccount;

public interface ICommonDAO {
	
	public void open();
	
	public void close();
	
	public void flush();
	
	public void saveMapObject(MapObject object);

	public <T extends MapObject> List<T> getMapObjects(Class<T> archetype);
	
	public <T extends MapObject> List<T> getAllMapObjects(Class<T> archetype);
	
	/**
	 * The id is Serializable, so the key type is left to the implementation.
	 */
	public <T extends MapObject> T getMapObject(Class<T> archetype, Serializable id);
	
	/**
	 * This lookup combines the object id with a map id, unlike the plain getMapObject.
	 */
	public <T extends MapObject> T getMapObjectForMap(Class<T> archetype, Serializable id, String mapId);
	
	public <T extends MapObject> List<T> getMapObjects(Class<T> archetype, String mapId);
	
	public void deleteMapObject(MapObject object);
	
	public <T extends MapObject> List<T> getMapObjectsSince(Class<T> archetype, long since);
	
	public boolean hasMapObjectsUpdatedSince(long since);
	
	public boolean hasMapObjectsDeletedSince(long since);

	/**
	 * The overwrite flag is passed to the implementation along with the account.
	 */
	public void saveAccount(UserAccount account, boolean overwrite);
	
	public UserAccount getAccountById(String id);
	
	public void deleteAccount(UserAccount account);

	public void saveAccountRel(AccountRel accountRel);
	
	public <T extends AccountRel> List<T> getAccountRels(Class<T> archetype);
	
	public <T extends AccountRel> T getAccountRel(Class<T> archetype, String relid);
	
	/**
	 * These tests take the account whose relations are checked and a long time.
	 */
	public boolean hasRelsUpdatedSince(UserAccount user, long since);
	
	public boolean hasRelsDeletedSince(UserAccount user, long since);

	public UserAccount getOfflineAccount();

	public void deleteAccountRel(AccountRel accountRel);
	
	public <T extends AccountObject> T getAccountObject(Class<T> archetype, String id);
	
	public <T extends AccountObject> List<T> getAccountObjects(Class<T> archetype);
	
	public <T extends AccountObject> List<T> getAccountObjectsSince(Class<T> archetype, long since);
	
	/**
	 * Saves an AccountObject.
	 */
	public void saveAccountObject(AccountObject obj);
	
	public void deleteAccountObject(AccountObject obj);

	public <T extends IGeoJSONSerializable> void saveGenericObject(T genericObj);	
	
	public <T extends IGeoJSONSerializable> T getGenericObject(Class<T> archetype, Serializable id);
	
	public <T extends IGeoJSONSerializable> List<T> getGenericObjects(Class<T> archetype);
	
	public <T extends IGeoJSONSerializable> void deleteGenericObject(T object);
	
	public List<LocatorGroup> getLocationSubscriptions(String accountId);
	
	/**
	 * DAOSettings treats a null return here as an unset key and falls back to its own default.
	 */
	public String getSetting(String key);
	
	public String getSetting(String key, String defaultValue);
	
	/**
	 * DAOSettings passes a null value when putJSON receives a null object. Ints and booleans
	 * arrive as text such as "42" or "true".
	 */
	public void putSetting(String key, String value);
	
	public void clearSettings();
}
