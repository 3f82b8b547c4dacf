/*
 * Persists a named layer belonging to a user account and maps it to and from the JSON properties
 * handled by AccountObject. The name travels under the "title" key alongside alias, and state,
 * update time and timestamp get defaults when unset.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserLayer extends AccountObject {

	private UserAccount account;
	private Long pk;
	private String code;
	private AccountObject.State state;
	private Long updated;
	private Long timestamp;

	private String name;
	private String alias;

	public UserLayer() {}

	/**
	 * Fills the layer from a GeoJSON feature using the inherited fromGeoJSON.
	 */
	public UserLayer(IJSONObject feature) {
		fromGeoJSON(feature);
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The name is read from "title", matching the key toJSONProperties writes.
		this.setName(properties.getString("title"));
		this.setAlias(properties.getString("alias"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", name);
		properties.put("alias", alias);
		return properties;
	}

	@Override
	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	@Override
	public void setAccount(UserAccount account) {
		this.account = account;
	}

	/**
	 * Keys come from the increment generator, so the surrogate pk is separate from code.
	 */
	@GeneratedValue(generator="generator")
	@Id
	@GenericGenerator(name="generator", strategy="increment")
	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Mapped as a large object column, so the alias is not bound by the default string column
	 * length.
	 */
	@Lob
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public Long getUpdated() {
		// Null reads as 0 so getTimestamp always has a fallback.
		return updated == null ? 0 : updated;
	}

	@Override
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	@Override
	public Long getTimestamp() {
		// The timestamp falls back to updated, giving 0 when neither is set.
		return timestamp == null ? getUpdated() : timestamp;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public State getState() {
		// An unset state reads as UNSYNCED.
		return state == null ? State.UNSYNCED : state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}
}
