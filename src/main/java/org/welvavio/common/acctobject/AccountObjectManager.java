/*
 * Keeps a registry from an AccountObject subtype's simple class name to the service that manages
 * it, plus per-account update and delete timestamps held in a DAOSupport. Each
 * AccountObjectService registers itself here when wired and calls setUpdated or setDeleted after
 * it writes. Sync queries use those timestamps: hasUpdatedObjectsSince and hasDeletedObjectsSince
 * answer from them alone, while getSince and getIDs walk every syncable service and load the
 * account's collections.
 */
package org.welvavio.common.acctobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.common.dao.DAOSupport;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountObjectManager {
	/**
	 * Keyed by getSimpleName of the managed class; writes go through the synchronized register,
	 * but reads are not synchronized.
	 */
	private Map<String, AccountObjectService> services = new HashMap<String, AccountObjectService>();
	private DAOSupport<AccountObject> support = new DAOSupport<AccountObject>();
	@Autowired
	public ICommonDAO dao;
	
	public AccountObjectManager() {}
	public AccountObjectManager(ComponentMap components) {
		this.dao = components.get(ICommonDAO.class);
	}
	
	/**
	 * Registering a second service under the same type name replaces the first.
	 */
	synchronized void register(String type, AccountObjectService service) {
		services.put(type, service);
	}

	public AccountObjectService<AccountObject> getService(String type) {
		return services.get(type);
	}
	
	public Set<String> getObjectTypes() {
		return services.keySet();
	}

	public void setUpdated(String accountId, Class<? extends AccountObject> type, Long timestamp) {
		support.setUpdated(accountId, type, timestamp);
	}
	
	public void setDeleted(AccountObject ao) {
		if (ao.getAccount() != null) {
			support.setDeleted(ao.getAccount().getId(), System.currentTimeMillis());
		}
	}
	
	/**
	 * getUpdatedSince is three-valued: only Boolean.FALSE means known unchanged, and both TRUE and
	 * null (no record yet) count as updated.
	 */
	public boolean hasUpdatedObjectsSince(String accountId, Class<? extends AccountObject> type, long timestamp) {
		Boolean since = support.getUpdatedSince(accountId, type, timestamp);
		if (since == Boolean.FALSE) return false;
		return true;
	}
	
	public boolean hasDeletedObjectsSince(String accountId, long timestamp) {
		boolean deletedSince = support.getLastDeleted(accountId) > timestamp;
		return deletedSince;
	}

	/**
	 * For each syncable service not known to be unchanged, loads the whole collection and keeps
	 * objects whose timestamp is at or after the given one. Example: timestamps 100 and 250 with
	 * timestamp 200 return only the 250 object. When the support had no record (null), it is
	 * seeded with the newest timestamp seen (250 here), so later calls can skip unchanged types.
	 */
	public List<AccountObject> getSince(String accountId, Long timestamp) {

		UserAccount account = dao.getAccountById(accountId);

		List<AccountObject> list = new ArrayList<AccountObject>();
		for (String objectType : getObjectTypes()) {
			AccountObjectService<AccountObject> service = getService(objectType);
			if (service.isSyncable()) {
				Boolean since = support.getUpdatedSince(accountId, service.getC(), timestamp);
				if (since != Boolean.FALSE) {
					Long lastupdated = Long.valueOf(0);
					Collection<AccountObject> tempList = service.getCollection(account);
					for (AccountObject ao : tempList) {
						lastupdated = Math.max(lastupdated, ao.getTimestamp());
						if (ao.getTimestamp() >= timestamp) {
							list.add(ao);
						}
					}
					if (since == null) {
						support.setUpdated(accountId, service.getC(), lastupdated);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Maps each syncable type name to the codes of all of the account's objects of that type,
	 * regardless of timestamps.
	 */
	public Map<String, List<String>> getIDs(String accountId) {
		
		UserAccount account = dao.getAccountById(accountId);

		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (String objectType : getObjectTypes()) {
			if (getService(objectType).isSyncable()) {
				List<String> l = new ArrayList<String>();
				for (AccountObject o : getService(objectType).getCollection(account)) {
					l.add(o.getCode());
				}
				map.put(objectType, l);
			}
		}

		return map;
	}
}
