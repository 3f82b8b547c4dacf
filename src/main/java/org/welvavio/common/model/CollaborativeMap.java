/*
 * Persistent shared map keyed by its code, holding title, comments, configuration, sharing mode,
 * sync timestamps, and the user and access-code relations. In JSON, title maps to description and
 * description maps to comments, in both directions. authUser combines sharing mode, ownership, the
 * admin flag, and direct or group map relations into a numeric permission level. Several getters
 * substitute defaults for null: sharing becomes PRIVATE, cfgUpdated becomes 0 and cfgLocked
 * becomes false. timestamp falls back to updated, which falls back to cfgUpdated.
 */
package org.welvavio.common.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class CollaborativeMap extends AccountObject implements NamedAccountObject {
	
	public enum Sharing { PRIVATE, PASSWORD, URL, PUBLIC, SECRET };

	private String code;
	private String password;
	private String description;
	private String comments;
	private UserAccount account;
	private String layers;
	private Boolean detached;
	private Sharing sharing;
	private String mapConfig;
	private Long cfgUpdated;
	private Boolean cfgLocked;
	private Long lastSync;
	private Long timestamp;
	private Long updated;
	private String mode;
	private Boolean pending;
	private State state;
	
	private Set<UserAccountMapRel> mapRels;
	private Set<CollaborativeMapAccessCode> accessCodes;
	
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// the JSON title is stored as description, the JSON description as comments
		setDescription(properties.getString("title"));
		setComments(properties.getString("description"));
		if (properties.has("sharing", true)) {
			// URL is passed to getEnum as the fallback value.
			setSharing(properties.getEnum(Sharing.class, "sharing", Sharing.URL));
		}
		if (properties.has("config", true)) {
			setMapConfig(properties.getString("config"));
		}
		
		if (properties.has("cfgUpdated", true)) {
			setCfgUpdated(properties.getLong("cfgUpdated"));
		}
		
		if (properties.has("cfgLocked", true)) {
			setCfgLocked(properties.getBoolean("cfgLocked"));
		}
		
		if (properties.has("cfgUpdated", true)) {
			setCfgUpdated(properties.getLong("cfgUpdated"));
		}

		// Both "config" and "mapConfig" feed mapConfig. When both are present, "mapConfig" is read
		// last and wins.
		if (properties.has("mapConfig", true)) {
			setMapConfig(properties.getString("mapConfig"));
		}
		
		if (properties.has("mode", true)) {
			setMode(properties.getString("mode"));
		}
	}
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", getDescription());
		properties.put("description", getComments());
		// Only the "config" key is written.
		properties.put("config", getMapConfig());
		
		// These getters apply their defaults, so null fields go out as 0, false and PRIVATE rather
		// than null.
		properties.put("cfgUpdated", getCfgUpdated());
		properties.put("cfgLocked", isCfgLocked());
		properties.put("sharing", getSharing());
		properties.put("mode", getMode());
		
		return properties;
	}

	@Id
	@Column(name="name")
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Transient
	public String getTitle() {
		return getDescription();
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getLayers() {
		return layers;
	}
	public void setLayers(String layers) {
		this.layers = layers;
	}
	
	@Lob
	public String getComments() {
		return comments;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public Boolean isDetached() {
		return detached;
	}

	public void setDetached(Boolean detached) {
		this.detached = detached;
	}
	
	@Transient
	public boolean isAttached() {
		// A null detached counts as attached; only an explicit TRUE detaches the map.
		return this.detached != Boolean.TRUE;
	}

	public void setMapConfig(String mapConfig) {
		this.mapConfig = mapConfig;
	}
	@Lob
	public String getMapConfig() {
		return mapConfig;
	}

	public Sharing getSharing() {
		if (sharing == null) {
			return Sharing.PRIVATE;
		}
		return sharing;
	}

	public void setSharing(Sharing sharing) {
		this.sharing = sharing;
	}

	public Long getCfgUpdated() {
		if (cfgUpdated == null) return 0l;
		return cfgUpdated;
	}

	public void setCfgUpdated(Long updated) {
		this.cfgUpdated = updated;
	}

	public Boolean isCfgLocked() {
		if (cfgLocked == null) return Boolean.FALSE;
		return cfgLocked;
	}

	public void setCfgLocked(Boolean cfgLocked) {
		this.cfgLocked = cfgLocked;
	}

	public Long getLastSync() {
		return lastSync;
	}

	public void setLastSync(Long lastSync) {
		this.lastSync = lastSync;
	}

	// highest permission level the user holds on this map, directly or through group membership
	public int authUser(UserAccount user) {
		// For a map with no owning account: upstream it gets level 0 if PRIVATE and 10 otherwise;
		// elsewhere every caller gets 40.
		if (getAccountId() == null) {
			if (RuntimeProperties.isUpstream()) {
				return (getSharing() == Sharing.PRIVATE) ? 0 : 10;
			} else {
				return 40;
			}
		}
		int permission = 0;
		// URL and PUBLIC sharing give level 10 to anyone, including a null user.
		if (getSharing() == Sharing.URL || getSharing() == Sharing.PUBLIC) {
			permission = 10;
		}
		if (user == null) return permission;
		// Admins get 10 and the owner gets 40. These steps assign directly, while the later steps
		// only raise the level through max.
		if (user.getAdmin() != null && user.getAdmin()) {
			permission = 10;
		}
		if (user.getId().equals(getAccountId())) {
			permission = 40;
		}
		
		// Direct map relations count only on non-PRIVATE maps. For example, a PASSWORD map with a
		// relation of type 20 yields 20.
		if (getSharing() != Sharing.PRIVATE) {
			for (UserAccountMapRel rel : user.getMapRels()) {
				if (code.equals(rel.getMapId())) {
					permission = Math.max(permission, rel.getType());
				}
			}
		}
		
		// If a group's reference account owns this map, the membership type applies whatever the
		// sharing mode.
		for (UserAccountGroupRel groupRel : user.getGroupRels()) {
			UserAccount parent = groupRel.getGroup().getReferenceAccount();
			if (parent.getId().equals(getAccountId())) {
				permission = Math.max(permission, groupRel.getType());
			}
			
			if (getSharing() != Sharing.PRIVATE) {
				for (UserAccountMapRel mapRel : parent.getMapRels()) {
					if (code.equals(mapRel.getMapId())) {
						// Access through a group's own map relation is capped by both links: a
						// membership of 20 and a map relation of 30 yield 20.
						permission = Math.max(permission, Math.min(groupRel.getType(), mapRel.getType()));
					}
				}
			}
		}
		
		return permission;
	}
	
	@Column(name="timestamp")
	public Long getUpdated() {
		// Falls back to cfgUpdated when unset or zero, and cfgUpdated itself defaults to 0.
		if (updated == null || updated == 0l) return getCfgUpdated();
		return updated;
	}	
	public void setUpdated(Long updated) {
		this.updated = updated;
	}
	
	@Column(name="actualtimestamp")
	public Long getTimestamp() {
		// Chains through getUpdated, so with timestamp 0 and updated null the result is
		// cfgUpdated.
		if (timestamp == null || timestamp == 0l) return getUpdated();
		return timestamp;
	}	
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getMode() {
		if (mode == null) {
			// A null mode reports the runtime mode in lower case; this default is not stored in
			// the field.
			if (RuntimeProperties.getMode() != null) {
				return RuntimeProperties.getMode().toLowerCase();
			}
		}
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public State getState() {
		if (state == null) {
			// With no stored state, pending TRUE gives PENDING, and a null or false pending gives
			// UNSYNCED.
			return (isPending() != null && isPending()) ? State.PENDING : State.UNSYNCED;
		}
		return state;
	}
	public void setState(State state) {
		this.state = state;
	}

	public Boolean isPending() {
		return pending;
	}

	public void setPending(Boolean pending) {
		this.pending = pending;
	}

	@OneToMany(mappedBy="map")
	@Cascade(CascadeType.DELETE_ORPHAN)
	@NotFound(action=NotFoundAction.IGNORE)
	public Set<UserAccountMapRel> getMapRels() {
		// The set is created lazily and kept in the field, so callers can add to it without null
		// checks.
		if (mapRels == null) {
			mapRels = new HashSet<UserAccountMapRel>();
		}
		return mapRels;
	}

	public void setMapRels(Set<UserAccountMapRel> mapRels) {
		this.mapRels = mapRels;
	}
	
	/**
	 * Unlike mapRels, access codes are also saved and updated together with the map, besides being
	 * orphan-deleted.
	 */
	@OneToMany(mappedBy="map")
	@Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Set<CollaborativeMapAccessCode> getAccessCodes() {
		if (accessCodes == null) {
			accessCodes = new HashSet<CollaborativeMapAccessCode>();
		}
		return accessCodes;
	}
	public void setAccessCodes(Set<CollaborativeMapAccessCode> accessCodes) {
		this.accessCodes = accessCodes;
	}
	
	
}
