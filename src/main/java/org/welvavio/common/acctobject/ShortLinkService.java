/*
 * Manages ShortLink objects kept in an account's set; they are excluded from sync and get
 * 4-character codes upstream, with storage and permission handling left to the base service.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.ShortLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ShortLinkService extends AccountObjectService<ShortLink> {
	
	public ShortLinkService() {
		super(ShortLink.class);
	}
	
	public ShortLinkService(ComponentMap components) {
		super(ShortLink.class, components);
	}
	
	@Override
	public boolean isSyncable() {
		return false;
	}
	
	@Override
	public int getCodeSize() {
		return 4;
	}
	
	@Override
	public Collection<ShortLink> getCollection(UserAccount account) {
		if (account.getShortLinks() == null) {
			account.setShortLinks(new HashSet<ShortLink>());
		}
		return account.getShortLinks();
	}
	
	/**
	 * A collection that is not a Set is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<ShortLink> shortLinks) {
		if (shortLinks instanceof Set) {
			account.setShortLinks((Set<ShortLink>) shortLinks);
		}
	}

}
