/*
 * Mapped superclass for persisted records linked to a user account, exchanged as GeoJSON with an
 * id and properties holding the class name, accountId and created. The database key pk comes from
 * Hibernate's increment generator and is separate from the string id used in JSON. When running
 * upstream, the incoming id is not applied, so the local id stays.
 */
package org.welvavio.common.model;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@MappedSuperclass
public abstract class AccountRel implements IGeoJSONSerializable {

	private Long pk;
	private String id;
	private UserAccount account;
	private String accountId;
	private Long created;
	private Long timestamp;

	public void fromGeoJSON(IJSONObject json) {
		// Upstream, the existing id is kept and only the properties are read.
		if (!RuntimeProperties.isUpstream()) setId(json.getString("id"));

		IJSONObject properties = json.getJSONObject("properties");
		fromJSONProperties(properties);
	}

	void fromJSONProperties(IJSONObject properties) {
		setAccountId(properties.getString("accountId"));
		setCreated(properties.getLong("created"));
	}

	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("id", id);
		json.put("properties", toJSONProperties());
		return json;
	}

	IJSONObject toJSONProperties() {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("class", this.getClass().getSimpleName());
		properties.put("accountId", getAccountId());
		properties.put("created", getCreated());
		return properties;
	}

	@GeneratedValue(generator = "generator")
	@Id
	@GenericGenerator(name = "generator", strategy = "increment")
	public Long getPk() {
		return pk;
	}

	public void setPk(Long id) {
		this.pk = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * With NotFound IGNORE, a missing account row loads as null rather than failing, and
	 * getAccountId then falls back to the stored accountId.
	 */
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	@Transient
	public String getAccountId() {
		// Same precedence as in the account objects: the relation first, then the plain accountId.
		return account == null ? accountId : account.getId();
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Long getCreated() {
		// A null created reads as 0, so toJSONProperties writes 0 for an unset value.
		return created == null ? 0L : created;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public Long getTimestamp() {
		return timestamp == null ? 0L : timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

}
