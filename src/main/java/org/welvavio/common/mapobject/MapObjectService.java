/*
 * Generic service that creates, stores, removes and lists one map object class through the DAO,
 * and registers itself with the DataManager under that class's simple name. persist and remove do
 * the storage work and call the link and unlink hooks that subclasses override. save and delete
 * wrap them with tenant permission checks: save needs level 12, delete needs 16, and below 20 an
 * existing object may only be changed or deleted by its creator. After a change they push the
 * event to the optional API client, flush, and update the CollaborativeMap timestamp.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.welvavio.base.util.Hash;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class MapObjectService<T extends MapObject> {
	
	/**
	 * Classes this service's objects refer to; subclasses append to it in their constructors.
	 */
	protected List<Class<? extends MapObject>> dependencies = new ArrayList<Class<? extends MapObject>>();
	private Class<T> entityClass;
	@Autowired public ICommonDAO dao;
	/**
	 * Optional; when absent, save and delete skip pushing changes.
	 */
	@Autowired(required = false) private IAPIClientProvider apiClientProvider;
	
	@Autowired AccountObjectManager accountObjectManager;
	
	public MapObjectService(Class<T> theClass) {
		this.entityClass = theClass;
	}
	
	/**
	 * Builds the service from a ComponentMap instead of injection, and registers it with the
	 * DataManager right away.
	 */
	public MapObjectService(Class<T> theClass, ComponentMap components) {
		this.entityClass = theClass;
		this.dao = components.get(ICommonDAO.class);
		this.apiClientProvider = components.get(IAPIClientProvider.class);
		this.accountObjectManager = components.get(AccountObjectManager.class);
		this.setManager(components.get(DataManager.class));		
	}
	
	public String getLabel() {
		// The class's simple name plus "s", so Marker gives "Markers".
		return entityClass.getSimpleName() + "s";
	}
	
	public List<Class<? extends MapObject>> getDependencies() {
		return this.dependencies;
	}
	
	@Autowired
	public void setManager(DataManager manager) {
		manager.register(entityClass.getSimpleName(), this);
	}
	
	public Class<T> getC() {
		return this.entityClass;
	}
	
	/**
	 * Needs a public no-argument constructor; any failure is printed and null returned.
	 */
	public T create() {
		try {
			return entityClass.getConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	public String[] getLinkDependencies() {return new String[] {};}
	
	public String toGPXDesc(List<T> items) {
		return null;
	}
	
	protected void link(T obj) { }

	protected void unlink(T obj) { }

	public T persist(T obj) {
		T existing = null;
		if (obj.getId() != null) {
			existing = dao.getMapObject(entityClass, obj.getId());
		}
		return persist(obj, existing);
	}
	
	/**
	 * A missing id gets a new UUID. With nothing stored, the new object is linked and saved as is;
	 * otherwise the stored instance is kept and its values are copied in through a GeoJSON round
	 * trip.
	 */
	private T persist(T obj, T existing) {
		if (obj.getId() == null) obj.setId(Hash.getUUID());

		if (existing == null) {
			link(obj);
			dao.saveMapObject(obj);
			return obj;
		}
		
		// When the caller passed the stored instance itself, there is nothing to copy.
		if (obj != existing) {
			existing.fromGeoJSON(obj.toGeoJSON());
		}
		link(existing);
		dao.saveMapObject(existing);
		return existing;
	}
	
	public T remove(String id) {
		return remove(dao.getMapObject(entityClass, id));
	}
	
	/**
	 * A missing object gives null and nothing is unlinked or deleted.
	 */
	private T remove(T obj) {
		if (obj == null) return null;
		unlink(obj);
		dao.deleteMapObject(obj);
		return obj;
	}
	
	public T save(T obj) {
		// Below level 12, or with no tenant, nothing is saved and null is returned.
		if (RequestProperties.getTenant() == null || RequestProperties.getTenantPermission() < 12) return null;

		T existing = null;
		if (obj.getId() != null) {
			existing = dao.getMapObject(entityClass, obj.getId());
		}

		String actingAccountId = null;
		if (RequestProperties.getActingAccount() != null) {
			actingAccountId = RequestProperties.getActingAccount().getId();
		}
		if (existing != null) {
			if (RequestProperties.getTenantPermission() < 20) {
				// this is a non-full-permission access - only allow object modifications if the object was created
				// by the acting account
				if (RequestProperties.getTenantPermission() < 16) return null;
				if (existing.getCreator() == null || !existing.getCreator().equals(actingAccountId)) return null;
			}
		}
		
		if (existing == null) {
			// The creator is always taken from the stored object when there is one, so a save
			// cannot change it.
			obj.setCreator(actingAccountId);
		} else {
			obj.setCreator(existing.getCreator());
		}
		T newObj = persist(obj, existing);
		if (newObj == null) return null;
		
		if (this.apiClientProvider != null) {
			// CREATE is sent only when no stored object existed before this save.
			apiClientProvider.pushMapObject(existing == null ? "CREATE" : "UPDATE", RequestProperties.getTenant(), entityClass, newObj.getId(), newObj);
		}
		dao.flush();
		accountObjectManager.getService("CollaborativeMap").updateTimestamp(RequestProperties.getTenant());
		
		return obj;
	}
	
	public T delete(String id) {
		// Deleting needs level 16; from 16 to 19 the creator check below also applies.
		if (RequestProperties.getTenant() == null || RequestProperties.getTenantPermission() < 16) return null;

		T existing = dao.getMapObject(entityClass, id);
		if (existing == null) return null;
		String actingAccountId = null;
		if (RequestProperties.getActingAccount() != null) {
			actingAccountId = RequestProperties.getActingAccount().getId();
		}		
		if (RequestProperties.getTenantPermission() < 20) {
			// this is a non-full-permission access - only allow object modifications if the object was created
			// by the acting account
			if (existing.getCreator() == null || !existing.getCreator().equals(actingAccountId)) return null;
		}
		
		// The push and timestamp update happen only after the object was really removed.
		T obj = remove(existing);
		if (obj != null) {
			dao.flush();
			if (this.apiClientProvider != null) {
				apiClientProvider.pushMapObject("DELETE", RequestProperties.getTenant(), entityClass, id, null);
			} 
			accountObjectManager.getService("CollaborativeMap").updateTimestamp(RequestProperties.getTenant());
		}
		return obj;
	}
	
	/**
	 * Returns objects of this class changed after the date, passed to the DAO in milliseconds.
	 */
	public List<T> since(Date date) {
		return dao.getMapObjectsSince(entityClass, date.getTime());
	}

}
