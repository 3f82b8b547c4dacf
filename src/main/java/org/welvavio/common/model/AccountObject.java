/*
 * Abstract base for account-owned objects that travel as GeoJSON features, with the code as the
 * feature id and the remaining fields under "properties". fromGeoJSON sets the code and then
 * either copies the properties through fromJSONProperties or, for a "nop" feature, keeps only
 * "updated"; toGeoJSON mirrors this on the way out. A complete GeoJSON text can be stored with
 * setFullGeoJSON and is only parsed and passed to updateFromFullGeoJSON when toGeoJSON(true) runs.
 * The nested comparator sorts objects newest first and breaks ties by title.
 */
package org.welvavio.common.model;

import java.util.Comparator;

import javax.persistence.Transient;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

public abstract class AccountObject implements IGeoJSONSerializable {

	public enum State {
		PENDING,
		SYNCED,
		UNSYNCED,
		ERROR
	}
		
	public abstract String getCode();
	public abstract void setCode(String id);
	public abstract State getState();
	public abstract void setState(State state);
	public abstract Long getUpdated();
	public abstract void setUpdated(Long updated);
	public abstract Long getTimestamp();
	public abstract void setTimestamp(Long timestamp);
	public abstract UserAccount getAccount();
	public abstract void setAccount(UserAccount account);

	private String accountId;

	@Transient
	public String getAccountId() {
		// An attached account wins over the stored accountId, which is only returned while no
		// account is set.
		return (getAccount() == null) ? accountId : getAccount().getId();
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * Set only when a "nop" feature arrives for an object without a code; nothing shown resets it,
	 * so every later toGeoJSON writes the reduced properties.
	 */
	private boolean propertiesNotModified = false;

	// Full GeoJSON kept as text and applied later by updateFromFullAttrs()
	private String fullGeoJSON;

	public void fromGeoJSON(IJSONObject json) {
		// Read before setCode below, so it tells whether the object had no code before this call.
		boolean creating = (getCode() == null);
		
		IJSONObject properties = json.getJSONObject("properties");
		
		if (json.has("id", true)) {
			setCode(json.getString("id"));
		}
		
		if (properties != null) {
			// A "nop" feature carries unchanged properties, so only "updated" is taken and
			// fromJSONProperties is skipped.
			if (properties.getBoolean("nop", false)) {
				if (creating) propertiesNotModified = true;
				if (properties.has("updated", true)) {
					setUpdated(properties.getLong("updated", null));
				}
			} else {
				fromJSONProperties(properties);
			}
		}
	}
	protected void updateFromFullGeoJSON(IJSONObject full) {}
	protected void clearFullAttrs() {
		fullGeoJSON = null;
	}
	protected void updateFromFullAttrs() {
		if (fullGeoJSON == null) return;
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject(fullGeoJSON);
		// Cleared before applying, so the text is parsed at most once and later calls return
		// early.
		fullGeoJSON = null;
		updateFromFullGeoJSON(json);
	}
	public void setFullGeoJSON(String full) {
		this.fullGeoJSON = full;
	}

	public IJSONObject toGeoJSON(boolean full) {
		// Only a full export applies the pending GeoJSON text, so the properties written below
		// include it.
		if (full) updateFromFullAttrs();
		
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "Feature");
		json.put("id", getCode());
		if (propertiesNotModified) {
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			properties.put("nop", true);
			properties.put("class", this.getClass().getSimpleName());
			properties.put("updated", getUpdated());
			json.put("properties", properties);
		} else {
			json.put("properties", toJSONProperties());
		}

		return json;
	}
	public IJSONObject toGeoJSON() {
		return toGeoJSON(false);
	}

	public void fromJSONProperties(IJSONObject properties) {		
		setUpdated(properties.getLong("updated"));
	}	
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("class", this.getClass().getSimpleName());
		properties.put("accountId", getAccountId());
		// State is left out when running upstream; otherwise getState must not return null, or
		// toString fails.
		if (!RuntimeProperties.isUpstream()) {
			properties.put("state", getState().toString().toLowerCase());
		}
		properties.put("updated", getUpdated());
		return properties;
	}
	
	public int auth(UserAccount account) {
		UserAccount owner = getAccount();
		// Yields 0 when either side is null; otherwise the requesting account decides against the
		// owner.
		if (account == null | owner == null) {
			return 0;
		} 
		return account.auth(owner);
	}
	
	public static class UpdatedComparator<T extends NamedAccountObject> implements Comparator<T> {
		private final String unnamed;
		
		public UpdatedComparator(String unnamed) {
			this.unnamed = unnamed;
		}
		
		@Override
		public int compare(T o1, T o2) {
			// A null updated counts as 0, so such objects sort after any with a positive
			// timestamp.
			long omc1 = 0;
			if (o1.getUpdated() != null) omc1 = o1.getUpdated();
			long omc2 = 0;
			if (o2.getUpdated() != null) omc2 = o2.getUpdated();
			if (omc1 == omc2) {
				String s1 = unnamed;
				String s2 = unnamed;
				if (o1.getTitle() != null) s1 = o1.getTitle();
				if (o2.getTitle() != null) s2 = o2.getTitle();
				return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
			} else {
				// Larger updated sorts first: omc1=5, omc2=9 gives 4 > 0, so 1, placing o1 after
				// o2. Equal values fall through to a case-insensitive title compare, with missing
				// titles replaced by unnamed.
				return (omc2 - omc1 > 0) ? 1 : -1;
			}
		}
	}
	
}
