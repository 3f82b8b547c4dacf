/*
 * Persistent user account that writes itself to JSON in two shapes: a GeoJSON Feature for
 * exchange, read back by fromGeoJSON, and a richer client object from toClientJSON that nests
 * owned collections and recursively embeds each group's reference account. Subscription fields
 * feed isSubscriptionValid and getFeatureGroupId, which getFeatureGroupID and getFeatures combine
 * with group memberships to pick a FeatureGroup. Group relations also set the access levels in
 * authGroup and the guest rule in canCreateMap. The getters for groupRels and mapRels create empty
 * sets on first read, so loops through them run even when the relations were never set.
 */
package org.welvavio.common.model;

import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccount implements IGeoJSONSerializable {

	private Boolean admin;
	private String alias;
	private Boolean allowMessages;
	private String authId;
	private String authKey;
	private List<UserCredential> credentials;
	private String email;
	private Boolean emailVerified;
	private String featureGroupId;
	private Set<UserAccountFileStore> fileStores;
	private String firstName;
	private Set<UserGeoImage> geoImages;
	private Set<UserAccountGroupRel> groupRels;
	private Boolean guest;
	private List<Icon> icons;
	private String id;
	private Long lastLogin;
	private String lastName;
	private Long lastSync;
	private Set<UserLayer> layers;
	private Set<UserAlias> logins;
	private Set<UserAccountMapRel> mapRels;
	private String migrationCode;
	private String motdHash;
	private String name;
	private Set<UserNote> notes;
	private Set<PDFLink> pdfs;
	private Long privacyOptOutTime;
	private Set<ShortLink> shortLinks;
	private List<UserStat> stats;
	private String stripeID;
	private String sub;
	private Long subscriptionExpires;
	private Boolean subscriptionRenew;
	private String subscriptionStatus;
	private String subscriptionType;
	private Set<CollaborativeMap> tenants;
	private List<TrackableDeviceGroup> trackableDeviceGroups;
	private Set<EmailAddress> trackingEmails;
	private Set<UserTrack> tracks;
	private Long updated;
	
	/**
	 * Defaults to the full form, which includes personal and subscription properties.
	 */
	public IJSONObject toGeoJSON() {
		return this.toGeoJSON(true);
	}
	
	/**
	 * Builds a Feature whose id is the account id and whose properties always hold the class name
	 * and the handle as title. Setting full adds personal, subscription and timestamp values, but
	 * lastSync is left out when RuntimeProperties reports the upstream side.
	 */
	public IJSONObject toGeoJSON(boolean full) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("properties", properties);
		json.put("type", "Feature");
		json.put("id", getId());
		properties.put("class", "UserAccount");
		properties.put("title", getHandle());
		if(full) {
			properties.put("alias", getAlias());
			properties.put("email", getEmail());
			properties.put("firstName", getFirstName());
			properties.put("lastName", getLastName());
			properties.putAll(getSubscriptionProperties());
			properties.put("guest", isGuest());
			properties.put("updated", getUpdated());
			if(!RuntimeProperties.isUpstream()) properties.put("lastSync", getLastSync());
		}
		return json;
	}
	
	@Transient
	public IJSONObject getSubscriptionProperties() {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("subscriptionRenew", getSubscriptionRenew());
		properties.put("subscriptionExpires", getSubscriptionExpires());
		properties.put("subscriptionType", getSubscriptionType());
		properties.put("featuresId", getFeatureGroupId());
		properties.put("subscriptionStatus", getSubscriptionStatus());
		return properties;
	}
	
	@Override
	public void fromGeoJSON(IJSONObject json) {
		setId(json.getString("id"));
		IJSONObject properties = json.getJSONObject("properties");
		// When alias is missing, title is used instead, and toGeoJSON fills title from getHandle,
		// so a handle read back this way becomes the stored alias.
		if(properties.has("alias", true)) setAlias(properties.getString("alias"));
		else setAlias(properties.getString("title"));
		if(properties.has("email", false)) setEmail(properties.getString("email"));
		if(properties.has("firstName", false)) setFirstName(properties.getString("firstName"));
		if(properties.has("lastName", false)) setLastName(properties.getString("lastName"));
		// The four subscription values are read as one block keyed on subscriptionRenew, so the
		// other three keys are expected whenever it is present.
		if(properties.has("subscriptionRenew", true)) {
			setSubscriptionRenew(properties.getBoolean("subscriptionRenew"));
			setSubscriptionExpires(properties.getLong("subscriptionExpires"));
			setSubscriptionType(properties.getString("subscriptionType"));
			setSubscriptionStatus(properties.getString("subscriptionStatus"));
		}
		// toGeoJSON writes the derived id under this key, so reading it back stores it in
		// featureGroupId, where it then wins over the subscription check in getFeatureGroupId.
		if(properties.has("featuresId", true)) setFeatureGroupId(properties.getString("featuresId"));
		if(properties.has("guest", false)) setGuest(properties.getBoolean("guest"));
		if(properties.has("authKey", true)) setAuthKey(properties.getString("authKey"));
		if(properties.has("authId", true)) setAuthId(properties.getString("authId"));
		if(properties.has("updated", true)) setUpdated(properties.getLong("updated"));
		if(properties.has("lastSync", true)) setLastSync(properties.getLong("lastSync"));
	}

	/**
	 * Serializes each element with its own toGeoJSON. A null collection yields an empty array, so
	 * the key is still written.
	 */
	private IJSONArray jsserialize(Collection<? extends AccountObject> set) {
		IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
		if(set != null) {
			for(AccountObject obj : set) {
				array.add(obj.toGeoJSON());
			}
		}
		return array;
	}
	
	/**
	 * Layers, icons, geo images and logins are always written, and groupAccounts is written
	 * whenever groups exist; tenants, pdfs, short links, tracking emails, credentials, tracks and
	 * bookmarks are written only when full is set.
	 */
	public IJSONObject toClientJSON(boolean full) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("name", getName());
		properties.put("alias", getAlias());
		String email = getEmail();
		properties.put("email", email);
		properties.put("firstName", getFirstName());
		properties.put("lastName", getLastName());
		properties.put("handle", getHandle());
		// username is the email unless the private relay domain appears past its first character
		// (indexOf above 0). In that case, and also when the email is null, the first and last
		// name fields are joined with a space.
		properties.put("username", email != null && email.indexOf("privaterelay.appleid.com") <= 0 ? email : firstName + " " + lastName);
		properties.put("allowMessages", getAllowMessages());

		properties.putAll(getSubscriptionProperties());
		properties.put("subscriptionName", getSubscriptionName());
		properties.put("subscriptionValid", isSubscriptionValid());
		properties.put("guest", isGuest());
		properties.put("canCreateMap", canCreateMap());
		properties.put("id", getId());
		properties.put("authId", getAuthId());
		properties.put("features", getFeatures().toJSONProperties());
		properties.put("provider", getProvider());
		// Non-admins carry no admin key at all.
		if(getAdmin() == Boolean.TRUE) properties.put("admin", getAdmin());

		if(full) {
			properties.put("tenants", jsserialize(getTenants()));
			properties.put("pdfs", jsserialize(getPdfs()));
			properties.put("shorLinks", jsserialize(getShortLinks()));
			properties.put("trackingEmails", jsserialize(getTrackingEmails()));
			properties.put("credentials", jsserialize(getCredentials()));
			properties.put("tracks", jsserialize(getTracks()));
		}

		properties.put("layers", jsserialize(getLayers()));
		properties.put("icons", jsserialize(getIcons()));
		properties.put("geoImages", jsserialize(getGeoImages()));

		Set<UserAlias> logins = getLogins();
		IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
		if(logins != null) {
			for(UserAlias alias : logins) {
				array.add(alias.toJSONProperties());
			}
		}
		properties.put("logins", array);

		IJSONArray accounts = RuntimeProperties.getJSONProvider().getJSONArray();
		// Reads the field directly, so a null set is skipped without creating one.
		if(groupRels != null) {
			for(UserAccountGroupRel rel : groupRels) {
				// Each group's reference account is serialized recursively with the same full flag
				// and tagged with the relation type and the direct flag. groupAccounts is omitted
				// when the list stays empty.
				IJSONObject account = rel.getGroup().getReferenceAccount().toClientJSON(full);
				account.put("type", rel.getType());
				account.put("direct", rel.isDirect());
				accounts.add(account);
			}
		}
		if(accounts.size() > 0) properties.put("groupAccounts", accounts);
		
		if(full) {
			IJSONArray bookmarks = RuntimeProperties.getJSONProvider().getJSONArray();
			if(mapRels != null) {
				for(UserAccountMapRel rel : mapRels) {
					// Each bookmark is the relation's GeoJSON with the map's description added as
					// title and the map's update time as mapUpdated; bookmarks is omitted when
					// empty.
					IJSONObject jsrel = rel.toGeoJSON();
					jsrel.getJSONObject("properties").put("title", rel.getMap().getDescription());
					jsrel.getJSONObject("properties").put("mapUpdated", rel.getMap().getUpdated());
					bookmarks.add(jsrel);
				}
			}
			if(bookmarks.size() > 0) properties.put("bookmarks", bookmarks);
		}
		return properties;
	}

	/**
	 * The name is the entity's primary key. The separate id property is what the JSON output uses
	 * as the account id.
	 */
	@Id
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	/**
	 * Prefers sub when it is non-null and falls back to the auth name; for example, name "oidc:42"
	 * with a null sub gives "oidc:42".
	 */
	public static String universalIdForAuthNameSub(String authname, String authsub) {
		if(authsub != null) {
			return authsub;
		} else {
			return authname;
		}
	}

	@Transient
	public String getUniversalID() { return universalIdForAuthNameSub(name, sub); }

	/**
	 * As with the other mappedBy collections here, the child's account property owns the link, so
	 * editing this set alone does not change the stored relation.
	 */
	@OneToMany(mappedBy="account")
	public Set<CollaborativeMap> getTenants() {
		return tenants;
	}

	public void setTenants(Set<CollaborativeMap> tenants) {
		this.tenants = tenants;
	}

	@OneToMany(mappedBy="account")
	public Set<PDFLink> getPdfs() {
		return pdfs;
	}
	
	public void setPdfs(Set<PDFLink> pdfs) {
		this.pdfs = pdfs;
	}

	@OneToMany(mappedBy="account")
	public Set<UserLayer> getLayers() {
		return layers;
	}

	public void setLayers(Set<UserLayer> layers) {
		this.layers = layers;
	}

	/**
	 * Saving or updating the account cascades to its stats.
	 */
	@OneToMany(mappedBy="account")
	@Cascade({CascadeType.SAVE_UPDATE})
	public List<UserStat> getStats() { return stats; }

	public void setStats(List<UserStat> stats) { this.stats = stats; }

	@OneToMany(mappedBy="account")
	public List<Icon> getIcons() {
		return icons;
	}

	public void setIcons(List<Icon> icons) {
		this.icons = icons;
	}

	@OneToMany(mappedBy="account")
	public Set<ShortLink> getShortLinks() {
		return shortLinks;
	}

	public void setShortLinks(Set<ShortLink> shortLinks) {
		this.shortLinks = shortLinks;
	}

	@OneToMany(mappedBy="account")
	public Set<EmailAddress> getTrackingEmails() {
		return trackingEmails;
	}

	public void setTrackingEmails(Set<EmailAddress> trackingEmails) {
		this.trackingEmails = trackingEmails;
	}

	/**
	 * SAVE_UPDATE saves new file stores with the account, and DELETE_ORPHAN deletes any store that
	 * has been removed from this set.
	 */
	@OneToMany(mappedBy="account")
	@Cascade({CascadeType.SAVE_UPDATE,CascadeType.DELETE_ORPHAN})
	public Set<UserAccountFileStore> getFileStores() {
		return fileStores;
	}

	public void setFileStores(Set<UserAccountFileStore> fileStores) {
		this.fileStores = fileStores;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	/**
	 * An unset flag counts as messages allowed.
	 */
	public Boolean getAllowMessages() {
		return allowMessages == null ? Boolean.TRUE : allowMessages;
	}
	
	public void setAllowMessages(Boolean allowMessages) {
		this.allowMessages = allowMessages;
	}

	public Boolean isGuest() {
		// Writes FALSE back into the field when it is null, so the getter also normalizes the
		// stored flag.
		if(guest == null) { guest = Boolean.FALSE; }
		return guest;
	}

	public void setGuest(Boolean guest) {
		this.guest = guest;
	}

	@Transient
	public Boolean canCreateMap() {
		boolean canCreateMap = true;
		if(isGuest()) {
			canCreateMap = false;
			for(UserAccountGroupRel group : getGroupRels()) {
				canCreateMap = canCreateMap | (group.getType() >= 16);
			}
		}
		return canCreateMap;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Boolean getAdmin() {
		return admin;
	}

	@Transient
	public boolean isAdmin() {
		// A null-safe form of getAdmin in which null counts as not admin.
		return this.admin != null && this.admin;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	public Long getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public String getMotdHash() {
		return motdHash;
	}

	public void setMotdHash(String motdHash) {
		this.motdHash = motdHash;
	}

	/**
	 * Orders accounts by alias, ignoring case, with null aliases last; for example, "bob", null
	 * and "Alice" sort as "Alice", "bob", null.
	 */
	private static class AccountAliasComparator implements Comparator<UserAccount> {
		public int compare(UserAccount arg0, UserAccount arg1) {
			String a0 = arg0.getAlias(), a1 = arg1.getAlias();
			if(a0 == null || a1 == null) return a0 == null ? (a1 == null ? 0 : 1) : -1;
			return String.CASE_INSENSITIVE_ORDER.compare(a0, a1);
		}

	}

	@Transient
	public String getHandle() {
		if(alias != null) return alias;
		return toHandle(email);
	}

	public static String toHandle(String email) {
		if(email == null) return null;
		return email.substring(0, Math.min(3, email.length())) + email.replaceAll(".*?@", "...@").replaceAll("\\.(com|org|net)", "");
	}

	public String getStripeID() {
		return stripeID;
	}

	public void setStripeID(String stripeID) {
		this.stripeID = stripeID;
	}

	public Boolean getSubscriptionRenew() {
		return subscriptionRenew;
	}
	
	public void setSubscriptionRenew(Boolean subscriptionRenew) {
		this.subscriptionRenew = subscriptionRenew;
	}

	public Long getSubscriptionExpires() {
		return subscriptionExpires;
	}

	public void setSubscriptionExpires(Long subscriptionExpires) {
		this.subscriptionExpires = subscriptionExpires;
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	@Transient
	public String getSubscriptionName() { return SubscriptionInfo.getSubscriptionInfo(getSubscriptionType()).getName(); }

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}
	
	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	@Transient
	public boolean isSubscriptionValid() {
		if(("active".equals(subscriptionStatus) || "trialing".equals(subscriptionStatus)) && (subscriptionExpires != null && subscriptionExpires > System.currentTimeMillis())) return true;
		for(UserAccountGroupRel rel : getGroupRels()) {
			if(rel.getGroup().getReferenceAccount().isSubscriptionValid()) return true;
		}
		return false;
	}

	@Transient
	public String getFeatureGroupId() {
		if(featureGroupId != null) return this.featureGroupId;
		if(subscriptionExpires != null && subscriptionExpires >= System.currentTimeMillis() && ("active".equals(subscriptionStatus) || "trialing".equals(subscriptionStatus))) {
			return SubscriptionInfo.getSubscriptionInfo(getSubscriptionType()).getFeatureGroupId();
		} else {
			return "free";
		}
	}

	public void setFeatureGroupId(String featureGroupId) {
		this.featureGroupId = featureGroupId;
	}

	@Transient
	public String getFeatureGroupID(boolean team) {
		String id = getFeatureGroupId();
		if(team && getGroupRels() != null) {
			for(UserAccountGroupRel rel : getGroupRels()) {
				String otherId = rel.getGroup().getFeatureGroupId();
				id = FeatureGroup.max(id, otherId);
			}
		}
		return id;
	}

	@Transient
	public FeatureGroup features(boolean team) {
		return FeatureGroup.get(getFeatureGroupID(team));
	}

	/**
	 * Stored in the apiKey column. This is the id emitted in JSON and matched in authGroup.
	 */
	@Column(name="apiKey")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public Long getLastSync() {
		return lastSync;
	}

	public void setLastSync(Long lastSync) {
		this.lastSync = lastSync;
	}

	public Long getPrivacyOptOutTime() {
		return privacyOptOutTime;
	}

	public void setPrivacyOptOutTime(Long privacyOptOutTime) {
		this.privacyOptOutTime = privacyOptOutTime;
	}

	@OneToMany(mappedBy="account")
	public List<UserCredential> getCredentials() {
		return credentials;
	}

	public void setCredentials(List<UserCredential> credentials) {
		this.credentials = credentials;
	}

	@OneToMany(mappedBy="account")
	public Set<UserTrack> getTracks() {
		return tracks;
	}

	public void setTracks(Set<UserTrack> tracks) {
		this.tracks = tracks;
	}

	@OneToMany(mappedBy="account")
	public Set<UserGeoImage> getGeoImages() {
		return geoImages;
	}

	public void setGeoImages(Set<UserGeoImage> geoImages) {
		this.geoImages = geoImages;
	}

	/**
	 * Deleting the account also deletes its trackable device groups.
	 */
	@OneToMany(mappedBy="account")
	@Cascade(CascadeType.DELETE)
	public List<TrackableDeviceGroup> getTrackableDeviceGroups() {
		return trackableDeviceGroups;
	}

	public void setTrackableDeviceGroups(List<TrackableDeviceGroup> groups) {
		this.trackableDeviceGroups = groups;
	}

	/**
	 * Logins are saved with the account and deleted when they are removed from the set.
	 */
	@OneToMany(mappedBy="account")
	@Cascade({CascadeType.SAVE_UPDATE,CascadeType.DELETE_ORPHAN})
	public Set<UserAlias> getLogins() {
		return logins;
	}

	public void setLogins(Set<UserAlias> logins) {
		this.logins = logins;
	}

	public String getMigrationCode() {
		return migrationCode;
	}

	public void setMigrationCode(String migrationCode) {
		this.migrationCode = migrationCode;
	}

	@OneToMany(mappedBy="account")
	public Set<UserAccountGroupRel> getGroupRels() {
		if(groupRels == null) { groupRels = new HashSet<UserAccountGroupRel>(); }
		return groupRels;
	}

	public void setGroupRels(Set<UserAccountGroupRel> groupRels) {
		this.groupRels = groupRels;
	}

	public void addGroupRel(UserAccountGroupRel rel) {
		if(groupRels == null) { groupRels = new HashSet<UserAccountGroupRel>(); }
		groupRels.add(rel);
	}

	@Transient
	public List<UserAccount> getGroupsSorted(Predicate<UserAccountGroupRel> groupFilter) {
		List<UserAccount> groups = new ArrayList<UserAccount>();
		for(UserAccountGroupRel rel : getGroupRels()) {
			try {
				if(groupFilter == null || groupFilter.test(rel)) {
					groups.add(rel.getGroup().getReferenceAccount());
				}
			} catch(Exception e) {}
		}

		Collections.sort(groups, new AccountAliasComparator());
		return groups;

	}

	@OneToMany(mappedBy="account")
	@Cascade(CascadeType.DELETE_ORPHAN)
	public Set<UserAccountMapRel> getMapRels() {
		if(mapRels == null) { mapRels = new HashSet<UserAccountMapRel>(); }
		return mapRels;
	}

	public void setMapRels(Set<UserAccountMapRel> mapRels) {
		this.mapRels = mapRels;
	}

	/**
	 * Notes load lazily, are ordered by createdAt, and are deleted together with the account.
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="account")
	@OrderBy("createdAt")
	@Cascade(CascadeType.DELETE)
	public Set<UserNote> getNotes() {
		return notes;
	}

	public void setNotes(Set<UserNote> notes) {
		this.notes = notes;
	}

	/**
	 * Returns the access level this account holds for the given id: 0 for null, 40 for its own id,
	 * the relation type for one of its groups, 10 for an admin, and 0 otherwise. Group matches are
	 * checked before admin status, so an admin who belongs to the group gets the relation type.
	 * This account's own id must be set, because it is compared first.
	 */
	public Integer authGroup(String id) {
		if(id == null) return 0;
		if(getId().equals(id)) return 40;
		for(UserAccountGroupRel rel : getGroupRels()) {
			if(rel.getGroup().getReferenceAccount().getId().equals(id)) return rel.getType();
		}
		if(getAdmin() != null && getAdmin()) return 10;
		return 0;
	}

	public Integer auth(UserAccount account) {
		// A null account maps to level 0 through authGroup(null).
		if(account == null) {
			return authGroup(null);
		} else {
			return authGroup(account.getId());
		}
	}
	
	@Transient
	public FeatureGroup getFeatures() {
		// Uses only the account's own feature group (team false) and falls back to the free group
		// when FeatureGroup.get returns null.
		FeatureGroup group = FeatureGroup.get(getFeatureGroupID(false));
		return group != null ? group : FeatureGroup.get("free");
	}

	/**
	 * A null name gives an empty string, and two fixed URL prefixes map to fixed provider names.
	 * Any other name yields the text before its first colon, so "oidc:123" gives "oidc", and a
	 * name without a colon is returned whole.
	 */
	public static String getProviderForName(String name) {
		if(name == null) return "";
		if (name.indexOf("https://me.yahoo.com") == 0) {
			return "yahoo";
		} else if (name.indexOf("https://www.google.com/accounts/o8") == 0) {
			return "google";
		} else {
			return name.split(":")[0];
		}
	}

	@Transient
	public String getProvider() {
		return getProviderForName(getName());
	}

	@Transient
	public String getFullName() {
		String fullName = getFirstName();
		String lastName = getLastName();
		if(fullName != null) {
			if(lastName != null) fullName += (" " + lastName);
		} else {
			fullName = lastName;
		}
		return fullName;
	}

}
