/*
 * Stores a credential owned by a user account and keyed by a code. It holds a start time, a
 * permission level, a secret key, a comment, and update, timestamp and state values. JSON
 * conversion adds the permission, start and comment to AccountObject's properties, with the
 * comment carried under the key "title". The updated, timestamp and state getters fall back to
 * defaults so unset rows still read a value.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserCredential extends AccountObject {

	private String code;
	private UserAccount account;
	private Long start;
	private String secretKey;
	private AccountObject.State state;
	private Long timestamp;
	private Long updated;
	private String comment;
	private Integer permission;

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setPermission(properties.getInteger("permission"));
		setStart(properties.getLong("start"));
		// The comment is read from "title" and written back under the same key. The secret key,
		// state and timestamps take part in neither direction.
		setComment(properties.getString("title"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("permission", getPermission());
		properties.put("start", start);
		properties.put("title", comment);
		return properties;
	}

	public UserCredential() {
	}

	@Id
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public Integer getPermission() {
		return permission;
	}

	public void setPermission(Integer permission) {
		this.permission = permission;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getUpdated() {
		// A null updated reads as 0.
		return updated == null ? 0: updated;
	}
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public Long getTimestamp() {
		// Falls back to updated, so with both unset this returns 0, and with only updated = 1000
		// it returns 1000.
		if (this.timestamp == null)
			return this.getUpdated();
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public State getState() {
		// A null state reads as UNSYNCED.
		return state == null ? State.UNSYNCED : state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
