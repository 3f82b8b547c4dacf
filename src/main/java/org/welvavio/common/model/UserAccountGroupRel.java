/*
 * Stores a link between an account, held by AccountRel, and a UserGroup, with an integer type, a
 * group id and a reference account id. The two ids come from the loaded group when there is one
 * and fall back to the stored strings when there is not. This lets a relation built from JSON
 * report its ids before its group is attached. The nested comparator orders relations for display
 * by type and then by account email.
 */
package org.welvavio.common.model;

import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccountGroupRel extends AccountRel {

	private Integer type;

	private UserGroup group;
	private String groupId;
	private String referenceAccountId;
	private Boolean direct;

	/**
	 * Reads the parent's properties first, then the type and the two ids. The group entity itself
	 * is never set here, so getGroupId returns the stored string until setGroup is called.
	 */
	void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setType(properties.getInteger("type"));
		setReferenceAccountId(properties.getString("referenceAccountId"));
		setGroupId(properties.getString("groupId"));
	}

	IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("groupId", getGroupId());
		properties.put("type", getType());
		// referenceAccountId is written only when both the group and its reference account are
		// loaded. A stored referenceAccountId string is not written out.
		if (getGroup() != null && getGroup().getReferenceAccount() != null)
			properties.put("referenceAccountId", getGroup().getReferenceAccount().getId());
		return properties;
	}
	
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserGroup getGroup() {
		return group;
	}

	public void setGroup(UserGroup group) {
		this.group = group;
	}
	
	@Transient
	public String getGroupId() {
		if (this.group == null) return this.groupId;
		return this.group.getId();
	}
	
	public void setGroupId(String id) {
		this.groupId = id;
	}

	/**
	 * A null flag reads as true, so a relation whose direct value was never set counts as direct.
	 */
	public boolean isDirect() {
		return this.direct == null ? true : this.direct;
	}

	public void setDirect(Boolean direct) {
		this.direct = direct;
	}

	@Transient
	public String getReferenceAccountId() {
		if (this.group != null && this.group.getReferenceAccount() != null)
			return this.group.getReferenceAccount().getId();
		return this.referenceAccountId;
	}
	
	public void setReferenceAccountId(String referenceAccountId) {
		this.referenceAccountId = referenceAccountId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
	 public static class DisplayComparator implements Comparator<UserAccountGroupRel> {
		 
		@Override
		public int compare(UserAccountGroupRel o1, UserAccountGroupRel o2) {
			// Higher types sort first, and a null type sorts after any non-null type. Two null
			// types fall through to the email comparison. Example: types 2 and 1 give
			// -Integer.compare(2, 1) = -1, so the type-2 relation comes first.
			if (o1.getType() == null || o2.getType() == null) {
				if (o1.getType() != o2.getType())
					return o1.getType() == null ? 1 : -1;
			} else if (!o1.getType().equals(o2.getType()))
				return -Integer.compare(o1.getType(), o2.getType());
			// A null email compares as the empty string, so an account without an email sorts
			// before any that has one. Both relations must have a non-null account.
			String email1 = o1.getAccount().getEmail();
			if (email1 == null) email1 = "";
			String email2 = o2.getAccount().getEmail();
			if (email2 == null) email2 = "";					
			return email1.compareTo(email2);
		}
		 
	 }

}
