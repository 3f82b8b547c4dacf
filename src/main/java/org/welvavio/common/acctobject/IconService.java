/*
 * Manages Icon objects kept in a list on the account; icons take part in sync and get 8-character
 * codes upstream.
 */
package org.welvavio.common.acctobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welvavio.common.model.Icon;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class IconService extends AccountObjectService<Icon> {

	public IconService() {
		super(Icon.class);
	}

	public IconService(ComponentMap components) {
		super(Icon.class, components);
	}

	@Override
	public boolean isPartial() {
		return false;
	}
	
	@Override
	public int getCodeSize() {
		return 8;
	}
	
	@Override
	public Collection<Icon> getCollection(UserAccount account) {
		if (account.getIcons() == null) {
			account.setIcons(new ArrayList<Icon>());
		}
		return account.getIcons();
	}

	/**
	 * Only List collections are accepted; anything else is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<Icon> icons) {
		if (icons instanceof List) {
			account.setIcons((List<Icon>) icons);
		}
	}

}
