/*
 * Persistent record of a named entry in a user's file store, holding its store key, creation time
 * and owning account. toGeoJSON exposes only the name, as the id, and the owner's handle, and
 * DisplayComparator orders records by name.
 */
package org.welvavio.common.model;

import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccountFileStore {

	private UserAccount account;
	private Long created;
	private String name;
	private Long pk;
	private String storeKey;

	/**
	 * Keys come from Hibernate's increment generator.
	 */
	@GenericGenerator(name="generator", strategy="increment")
	@GeneratedValue(generator="generator")
	@Id
	public Long getPk() {
		return pk;
	}
	
	public void setPk(Long pk) {
		this.pk = pk;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStoreKey() {
		return storeKey;
	}
	
	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}
	
	public Long getCreated() {
		return created;
	}
	
	public void setCreated(Long created) {
		this.created = created;
	}

	/**
	 * With NotFound IGNORE, a missing account loads as null instead of failing, which is why
	 * toGeoJSON checks for null.
	 */
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}
	
	public void setAccount(UserAccount account) {
		this.account = account;
	}
	
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject props = RuntimeProperties.getJSONProvider().getJSONObject();
		if (account != null) props.put("owner", account.getHandle());
		json.put("id", name);
		json.put("properties", props);
		return json;
		
	}

	public static class DisplayComparator implements Comparator<UserAccountFileStore> {
		
		@Override
		public int compare(UserAccountFileStore a, UserAccountFileStore b) {
			String ta = a.getName();
			if(ta == null) ta = "";
			String tb = b.getName();
			if(tb == null) tb = "";
			
			return ta.compareToIgnoreCase(tb);
		}	
	}
}
