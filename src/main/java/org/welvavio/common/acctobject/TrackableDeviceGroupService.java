/*
 * Manages TrackableDeviceGroup objects kept in a list on the account; they are excluded from sync
 * and get 12-character codes upstream. It also builds new groups, each with one random key taken
 * from a shared 256-bit HMAC-SHA256 key generator made at construction.
 */
package org.welvavio.common.acctobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.welvavio.base.util.Base64;
import org.welvavio.common.model.TrackableDeviceGroup;
import org.welvavio.common.model.TrackableDeviceKey;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class TrackableDeviceGroupService extends AccountObjectService<TrackableDeviceGroup> implements InitializingBean {
	/**
	 * Shared by all callers, so generate uses it only while holding its lock; it stays null if the
	 * algorithm is unavailable.
	 */
	private final KeyGenerator keygen;
	
	
	public TrackableDeviceGroupService() {
		super(TrackableDeviceGroup.class);
		keygen = createKeyGen();
	}
	
	public TrackableDeviceGroupService(ComponentMap components) {
		super(TrackableDeviceGroup.class,  components);
		keygen = createKeyGen();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	private static KeyGenerator createKeyGen() {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("HmacSHA256");
			keygen.init(256);
			return keygen;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public boolean isSyncable() {
		return false;
	}
	
	@Override
	public int getCodeSize() {
		return 12;
	}
	
	@Override
	public Collection<TrackableDeviceGroup> getCollection(UserAccount account) {
		if (account.getTrackableDeviceGroups() == null) {
			account.setTrackableDeviceGroups(new ArrayList<TrackableDeviceGroup>());
		}
		return account.getTrackableDeviceGroups();
	}
	
	/**
	 * Only List collections are accepted; anything else is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<TrackableDeviceGroup> trackableDeviceGroups) {
		if (trackableDeviceGroups instanceof List) {
			account.setTrackableDeviceGroups((List<TrackableDeviceGroup>) trackableDeviceGroups);
		}
	}

	/**
	 * Returns an unsaved group; nothing is persisted or attached to an account here.
	 */
	public TrackableDeviceGroup generate(String accountId) {
		TrackableDeviceGroup dgp = new TrackableDeviceGroup();
		dgp.setAccountId(accountId);
		synchronized(keygen) {
			// Makes the base64 key URL-safe: padding '=' is dropped, '/' becomes '_' and '+'
			// becomes '-'.
			dgp.getKeys().add(new TrackableDeviceKey(dgp, Base64.encode(keygen.generateKey().getEncoded()).replaceAll("=", "").replaceAll("/", "_").replaceAll("\\+", "-")));
		}
		return dgp;
	}
	
}
