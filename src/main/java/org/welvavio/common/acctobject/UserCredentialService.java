/*
 * Manages UserCredential objects kept in a list on the account; they are excluded from sync and
 * get 12-character codes upstream. generate builds a credential with a random base64 secret from
 * an HMAC-SHA256 key generator, and that generator is only assigned in init.
 */
package org.welvavio.common.acctobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.welvavio.base.util.Base64;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserCredential;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class UserCredentialService extends AccountObjectService<UserCredential> implements InitializingBean {
	
	/**
	 * Assigned in init, not in a constructor, so generate needs init to have run first.
	 */
	private KeyGenerator keygen;
	
	public UserCredentialService() {
		super(UserCredential.class);
	}
	
	public UserCredentialService(ComponentMap components) {
		super(UserCredential.class, components);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	/**
	 * Keeps the base registration with the cross-check provider, then prepares the key generator;
	 * a failure is printed and leaves keygen null.
	 */
	@Override
	public void init() {
		super.init();
		try {
			this.keygen = KeyGenerator.getInstance("HmacSHA256");
			keygen.init(256);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
	public Collection<UserCredential> getCollection(UserAccount account) {
		if (account.getCredentials() == null) {
			account.setCredentials(new ArrayList<UserCredential>());
		}
		return account.getCredentials();
	}
	
	/**
	 * Only List collections are accepted; anything else is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<UserCredential> credentials) {
		if (credentials instanceof List) {
			account.setCredentials((List<UserCredential>) credentials);
		}
	}

	/**
	 * Returns an unsaved credential with a standard base64 secret, not the URL-safe form,
	 * permission 40 and a start time of now.
	 */
	public UserCredential generate() {
		UserCredential user = new UserCredential();
		synchronized(keygen) {
			user.setSecretKey(Base64.encode(keygen.generateKey().getEncoded()));
		}
		user.setPermission(40);
		user.setStart(System.currentTimeMillis());
		return user;
	}
	
}
