/*
 * Adapts the generic account-object service to UserTrack, storing tracks in the account's track
 * set. It differs from the layer and geo-image services only in also answering true from
 * isPartial.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class UserTrackService extends AccountObjectService<UserTrack> {

	public UserTrackService() {
		super(UserTrack.class);
	}
	
	public UserTrackService(ComponentMap components) {
		super(UserTrack.class, components);
	}
	
	public int getCodeSize() {
		return 10;
	}

	public boolean isPartial() {
		return true;
	}
	
	public Collection<UserTrack> getCollection(UserAccount account) {
		// The first read installs an empty HashSet, so later reads and adds work on that same
		// instance.
		if (account.getTracks() == null) account.setTracks(new HashSet<>());
		return account.getTracks();
	}

	public void setCollection(UserAccount account, Collection<UserTrack> collection) {
		// A collection that is not a Set leaves the account's tracks unchanged.
		if (collection instanceof Set) {
			account.setTracks((Set<UserTrack>) collection);
		}
	}


}
