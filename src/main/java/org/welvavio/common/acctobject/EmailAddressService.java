/*
 * Manages EmailAddress objects kept in an account's tracking-emails set; they are excluded from
 * sync and get 5-character codes upstream.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.EmailAddress;
import org.welvavio.common.model.UserAccount;
import org.springframework.stereotype.Component;

@Component
public class EmailAddressService extends AccountObjectService<EmailAddress> {

	public EmailAddressService() {
		super(EmailAddress.class);
	}
	
	@Override
	public boolean isSyncable() {
		return false;
	}
	
	@Override
	public int getCodeSize() {
		return 5;
	}
	
	@Override
	public Collection<EmailAddress> getCollection(UserAccount account) {
		if (account.getTrackingEmails() == null) {
			account.setTrackingEmails(new HashSet<EmailAddress>());
		}
		return account.getTrackingEmails();
	}
	
	/**
	 * A collection that is not a Set is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<EmailAddress> emails) {
		if (emails instanceof Set) {
			account.setTrackingEmails((Set<EmailAddress>) emails);
		}
	}

}
