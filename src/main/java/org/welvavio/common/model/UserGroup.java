/*
 * Models a user group stored as an entity, tied to a reference account whose name encodes the
 * group key, and arranged in a tree through parent, root and children links. GeoJSON conversion
 * exposes the key as id, plus the abbreviation, the reference account's id and handle, the
 * parent's account id, the parent permission and the expiry. The tree helpers walk parent links by
 * object identity, so they expect the groups of one tree to be the same loaded instances. A group
 * with an expiry counts as an event, and DisplayComparator orders such groups ahead of the others.
 */
package org.welvavio.common.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.lang.NullArgumentException;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserGroup implements IGeoJSONSerializable {
	private Set<UserAccountGroupRel> accountRels;
	private Set<UserGroupAccessCode> accessCodes;
	private Set<OidcProvider> oidcProviders;
	private UserAccount referenceAccount;
	private String referenceAccountId;
	private String abbreviation;
	private Integer parentPermission;
	private UserGroup parent;
	private Set<UserGroup> children;
	private Long pk;
	private UserGroup root;
	private Long expires;

	/**
	 * Builds the account name that getIdFromReferenceAccount parses back, e.g. key 42 gives
	 * "group:42".
	 */
	public static String getReferenceAccountName(Long groupId) {
		return "group:" + groupId;
	}

	public static Long getIdFromReferenceAccount(UserAccount account) {
		if (account == null) throw new NullArgumentException("referenceAccount");
		String accountName = account.getName();
		// Names without the "group:" prefix yield null rather than an error, while a null account
		// throws.
		if (accountName == null || !accountName.startsWith("group:")) return null;

		// Skips the six characters of "group:", so "group:42" gives 42; a non-numeric remainder
		// makes parseLong throw NumberFormatException.
		return Long.parseLong(account.getName().substring(6));
	}

	@Override
	public void fromGeoJSON(IJSONObject json) {
		setId(json.getString("id"));
		IJSONObject properties = json.getJSONObject("properties");
		if(properties != null) {
			this.setAbbreviation(properties.getString("abbreviation"));
			// The account id is kept as a plain string and getReferenceAccountId returns it only
			// while no reference account object is set.
			this.setReferenceAccountId(properties.getString("accountId"));
		}
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("id", this.getId());

		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("abbreviation", this.getAbbreviation());
		UserAccount groupAccount = getReferenceAccount();
		if (groupAccount != null) {
			properties.put("accountId", groupAccount.getId());
			properties.put("title", groupAccount.getHandle());
		}
		UserGroup parent = getParent();
		if(parent != null) {
			// The parent is identified by its reference account id, not by its key.
			properties.put("parentId", parent.getReferenceAccountId());
			// The raw field is written, so an unset parent permission appears as null here, while
			// getParentPermission would give 0.
			properties.put("parentPermission", parentPermission);
		}
		if (expires != null) {
			properties.put("expires", expires);
		}
		json.put("properties", properties);
		
		return json;
	}

	@Id
	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}
	
	@Transient
	public String getId() {
		return pk == null ? null : pk.toString(); 
	}

	public void setId(String id) {
		// The string id is the decimal form of pk; a null or non-numeric id makes parseLong throw
		// NumberFormatException.
		this.pk = Long.parseLong(id);
	}
	
	/**
	 * Saving or deleting the group cascades to its account relations, which hold the link through
	 * their group field.
	 */
	@OneToMany(mappedBy="group")
	@Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
	public Set<UserAccountGroupRel> getAccountRels() {
		return accountRels;
	}	

	public void setAccountRels(Set<UserAccountGroupRel> accountRels) {
		this.accountRels = accountRels;
	}
	
	public void addAccountRel(UserAccountGroupRel rel) {
		// The set is created on first add, so groups loaded without relations still accept new
		// ones.
		if(accountRels == null) {
			accountRels = new HashSet<UserAccountGroupRel>();
		}
		accountRels.add(rel);
	}

	/**
	 * Access codes removed from this set are deleted as orphans when the group is saved.
	 */
	@OneToMany
	@Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE_ORPHAN})
	public Set<UserGroupAccessCode> getAccessCodes() {
		return accessCodes;
	}

	public void setAccessCodes(Set<UserGroupAccessCode> accessCodes) {
		this.accessCodes = accessCodes;
	}

	/**
	 * Deleting the group also deletes its reference account.
	 */
	@OneToOne
	@Cascade(CascadeType.DELETE)
	public UserAccount getReferenceAccount() {
		return referenceAccount;
	}

	public void setReferenceAccount(UserAccount referenceAccount) {
		this.referenceAccount = referenceAccount;
	}

	@Transient
	public String getReferenceAccountId() {
		return referenceAccount == null ? referenceAccountId : referenceAccount.getId();
	}

	public void setReferenceAccountId(String accountId) {
		this.referenceAccountId = accountId;
	}

	@OneToMany(mappedBy="autoGroup")
	@Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE_ORPHAN})
	public Set<OidcProvider> getOidcProviders() {
		return oidcProviders;
	}

	public void setOidcProviders(Set<OidcProvider> oidcProviders) {
		this.oidcProviders = oidcProviders;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	
	public Integer getParentPermission() {
		// An unset permission reads as 0, which getPermissionForAncestor treats as no inherited
		// access.
		return parentPermission == null ? 0 : parentPermission;
	}
	
	public void setParentPermission(Integer parentPermission) {
		this.parentPermission = parentPermission;
	}

	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	@Transient
	public String getFeatureGroupId() {
		// Groups under a root take the feature group id from the root's reference account; a group
		// without a root uses its own.
		if(root == null) {
			return getReferenceAccount().getFeatureGroupId();
		} else {
			return getRoot().getReferenceAccount().getFeatureGroupId();
		}
	}

	@Transient
	public Boolean isEvent() { return expires != null; }

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserGroup getParent() {
		return parent;
	}

	public void setParent(UserGroup parent) {
		this.parent = parent;
	}
	
	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserGroup getRoot() {
		return root;
	}
	
	public void setRoot(UserGroup root) {
		this.root = root;
	}

	/**
	 * Only save and update cascade to children; deleting a group does not delete them.
	 */
	@OneToMany(mappedBy="parent")
	@Cascade(CascadeType.SAVE_UPDATE)
	public Set<UserGroup> getChildren() {
		return children;
	}
	
	public void setChildren(Set<UserGroup> children) {
		this.children = children;
	}
	
	@Transient
	public boolean isAncestorOf(UserGroup proposedDescendent) {
		// Starts at the candidate itself, so a group counts as its own ancestor; the match is by
		// identity, not equality.
		while(proposedDescendent != null) {
			if(this == proposedDescendent) return true;
			proposedDescendent = proposedDescendent.getParent();
		}
		return false;
	}

	@Transient
	public Integer getPermissionForAncestor(UserGroup proposedAncestor) {
		UserGroup checkAccount = getParent();
		Integer checkType = getParentPermission();
		// Walks up the parent chain carrying the smallest permission seen so far and stops once it
		// reaches 0. Example: this group has parentPermission 3, its parent P has 2, and P's
		// parent is G; asking for P returns 3, asking for G returns min(3, 2) = 2, and a group not
		// on the chain returns 0.
		while(checkAccount != null && checkType > 0) {
			if(checkAccount == proposedAncestor) {
				return checkType;
			}
			checkType = Math.min(checkType, checkAccount.getParentPermission());
			checkAccount = checkAccount.getParent();
		}
		return 0;
	}

	@Transient 
	public Set<UserGroup> getAllDescendents() {
		Set<UserGroup> allDescendents = new HashSet<UserGroup>();
		if(children != null) {
			for(UserGroup child : children) {
				allDescendents.add(child);
				// Recurses through each child, so the result holds every descendant but never this
				// group.
				allDescendents.addAll(child.getAllDescendents());
			}
		}
		return allDescendents;
	}
	
	@Transient 
	public Set<UserGroup> getAllAncestors() {
		Set<UserGroup> allAncestors = new HashSet<UserGroup>();
		UserGroup checkAccount = getParent();
		// Collects parents up to the top of the tree; this group itself is not included.
		while(checkAccount != null) {
			allAncestors.add(checkAccount);
			checkAccount = checkAccount.getParent();
		}
		return allAncestors;
	}

	public static class DisplayComparator implements Comparator<UserGroup> {
		public int compare(UserGroup groupA, UserGroup groupB) {
			Long expA = groupA.getExpires();
			Long expB = groupB.getExpires();
			// Each side maps to -1 with an expiry and 1 without, so halving the difference gives
			// -1 when only A expires, 1 when only B expires, and 0 otherwise; expiring groups thus
			// sort first.
			int result = ( ((expA == null) ? 1 : -1) - ((expB == null) ? 1 : -1) ) / 2;
			if (result == 0 && expA != null) {
				// Both groups expire here, so the earlier expiry comes first.
				result = Long.compare(groupA.getExpires(), groupB.getExpires());
			}
			if (result == 0) {
				// Remaining ties are broken by the reference account handles, ignoring case.
				result = groupA.getReferenceAccount().getHandle()
						.compareToIgnoreCase(groupB.getReferenceAccount().getHandle());
			}
			return result;
		}
	}
}
