/*
 * Base for services that each manage one AccountObject subtype held in a collection on a
 * UserAccount. Subclasses supply that collection and the code length. The base generates unique
 * codes, checks the acting account's permission when running upstream, persists through ICommonDAO
 * and reports update timestamps to AccountObjectManager. On wiring, each instance registers with
 * both the manager and the CrossCheckProvider under its class's simple name.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;

import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.CrossCheckProvider;
import org.welvavio.common.admin.ICrossCheckSource;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AccountObjectService<T extends AccountObject> implements ICrossCheckSource, InitializingBean {

	/**
	 * Its simple name is the key in both the manager and the cross-check registries.
	 */
	private final Class<T> c;

	@Autowired
	protected ICommonDAO dao;
	
	@Autowired
	private CrossCheckProvider crossCheckProvider;

	@Autowired
	AccountObjectManager manager;
	
	AccountObjectService(Class<T> c) {
		super();
		this.c = c;
	}
	
	/**
	 * Without Spring wiring, dependencies come from the ComponentMap and registration with the
	 * manager happens here explicitly.
	 */
	AccountObjectService(Class<T> c, ComponentMap components) {
		super();
		this.c = c;
		this.dao = components.get(ICommonDAO.class);
		this.crossCheckProvider = components.get(CrossCheckProvider.class);
		manager = components.get(AccountObjectManager.class);
		setManager(manager);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	public void init() {
		crossCheckProvider.addCrossCheckSource(c.getSimpleName(), this);
	}
	
	/**
	 * Only registers this service under the class's simple name; the manager field itself is
	 * injected separately.
	 */
	@Autowired
	public void setManager(AccountObjectManager manager) {
		manager.register(c.getSimpleName(), this);
	}
	
	public Class<? extends AccountObject> getC() {
		return c;
	}
	
	/**
	 * Builds an instance through the public no-arg constructor; any failure is printed and null is
	 * returned.
	 */
	public T create() {
		
		try {
			return c.getConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isPartial() {
		return false;
	}
	
	public boolean isSyncable() {
		return true;
	}
	
	public abstract Collection<T> getCollection(UserAccount account);
	public abstract void setCollection(UserAccount account, Collection<T> collection);

	public abstract int getCodeSize();

	public T get(String id) {
		return dao.getAccountObject(c, id);
	}
	
	/**
	 * Reports a duplicate only when the type matches this service's class and the DAO holds an
	 * object with that id.
	 */
	@Override
	public IJSONObject crosscheck(String type, String id) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		if (c.getSimpleName().equals(type)) {
			json.put("duplicate", Boolean.valueOf(dao.getAccountObject(c, id) != null));
		} else {
			json.put("duplicate", Boolean.valueOf(false));
		}
		return json;
	}

	/**
	 * Locking on the class object keeps concurrent creates of the same type in this JVM from
	 * choosing the same code between the lookup and the save.
	 */
	public void create(T object, UserAccount account) {
		synchronized (c) {
			if (object.getCode() == null) {
				String code = null;
				Object o = new Object();
				int i = 0;
				while (o != null) {
					i++;
					// Upstream codes use getCodeSize characters, otherwise 3; a code is rejected
					// if the DAO already has it or another cross-check source reports it.
					code = Hash.shortcode((RequestProperties.getActingAccount() != null ? RequestProperties.getActingAccount().getName() : "") + "" + System.nanoTime() + i, RuntimeProperties.isUpstream() ? getCodeSize() : 3);
					o = dao.getAccountObject(c, code);
					if (crossCheckProvider != null && crossCheckProvider.hasCrossDuplicate(c.getSimpleName(), code)) {
						o = new Object();
					}
				}
				object.setCode(code);
			}
			if (account != null) {
				// Attaching the object needs permission level 16 on the account when upstream;
				// without it the object is still saved but left unattached, and setUpdated below
				// still runs for the account.
				if (!RuntimeProperties.isUpstream() || RequestProperties.getActingAccount().auth(account) >= 16) {
					getCollection(account).add(object);
					object.setAccount(account);
				}
			}
			dao.saveAccountObject(object);
		}
		if (account != null) {
			manager.setUpdated(account.getId(), c, object.getTimestamp());
		}
	}

	/**
	 * Returns null when upstream and the acting account's level on the object is below 20.
	 * Otherwise it copies the new object's content through a GeoJSON round trip, restores the code
	 * to id, copies the state, and returns the "old" and "new" property snapshots.
	 */
	public IJSONObject update(T newobj, String id) {
		T oldobj = dao.getAccountObject(c, id);
		if (RuntimeProperties.isUpstream() && oldobj.auth(RequestProperties.getActingAccount()) < 20) return null;
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("old", oldobj.toJSONProperties());
		oldobj.fromGeoJSON(newobj.toGeoJSON(true));
		oldobj.setCode(id);
		oldobj.setState(newobj.getState());
		json.put("new", oldobj.toJSONProperties());
		dao.saveAccountObject(oldobj);
		if (oldobj.getAccount() != null) {
			manager.setUpdated(oldobj.getAccount().getId(), c, oldobj.getTimestamp());
		}
		return json;
	}
	
	/**
	 * Upstream deletion needs level 30; the object leaves its owner's collection before the row is
	 * deleted, and the deletion time is then recorded.
	 */
	public boolean delete(String id) {
		T ao = dao.getAccountObject(c, id);
		if (RuntimeProperties.isUpstream() && ao.auth(RequestProperties.getActingAccount()) < 30) return false;
		if (ao.getAccount() != null) {
			getCollection(ao.getAccount()).remove(ao);
		}
		dao.deleteAccountObject(ao);
		manager.setDeleted(ao);
		return true;
	}

	public T changeOwner(String id, UserAccount account) {
		T object = dao.getAccountObject(c, id);
		// The level-16 check on the target account applies in every mode, while the level-30
		// object check applies only upstream.
		if ((RuntimeProperties.isUpstream() && object.auth(RequestProperties.getActingAccount()) < 30) || RequestProperties.getActingAccount().auth(account) < 16) return null;
		UserAccount oldaccount = object.getAccount();
		if (oldaccount != null) {
			getCollection(oldaccount).remove(object);
		}
		if (account != null) {
			getCollection(account).add(object);
		}
		object.setAccount(account);
		dao.saveAccountObject(object);
		if (oldaccount != null) {
			manager.setUpdated(oldaccount.getId(), c, object.getTimestamp());
		}
		if (account != null) {
			manager.setUpdated(account.getId(), c, object.getTimestamp());
		}
		return object;
	}

	/**
	 * Reassigns and saves each object, marking the new account updated for each one; when the two
	 * collections are distinct instances, the objects are merged without duplicates and the old
	 * collection is emptied.
	 */
	public void transfer(UserAccount oldaccount, UserAccount newaccount) {
		Collection<T> objects = getCollection(oldaccount);
		Collection<T> newobjects = getCollection(newaccount);
		for (T object : objects) {
			object.setAccount(newaccount);
			dao.saveAccountObject(object);
			manager.setUpdated(newaccount.getId(), c, object.getTimestamp());
		}
		if (newobjects != objects) {
			// The new account's collection may already hold the moved objects once loaded.
			for (T object : objects) {
				if (!newobjects.contains(object)) newobjects.add(object);
			}
			objects.clear();
		}
	}

	/**
	 * Reports getUpdated rather than getTimestamp, and only for an owner that has an id.
	 */
	protected void updateTimestamp(T object) {
		dao.saveAccountObject(object);
		if (object.getAccount() != null && object.getAccount().getId() != null) {
			manager.setUpdated(object.getAccount().getId(), c, object.getUpdated());
		}
	}

	public void updateTimestamp(String id) {
		updateTimestamp(dao.getAccountObject(c, id));
	}
	
}
