/*
 * Persistent short link that maps a code, the primary key stored in column "name", to a URL. It
 * belongs to an account and has a sync state. The update time is stored as a Date column and also
 * exposed as epoch milliseconds. Null timestamp and state read back as 0 and UNSYNCED.
 */
package org.welvavio.common.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
public class ShortLink extends AccountObject {

	private String code;
	private String url;
	private UserAccount account;
	private AccountObject.State state; 
	private Date updated;
	private Long timestamp;
	
	@Id
	@Column(name="name")
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Lob
	public String getUrl() {
		return url;
	}
	
	public void setUpdatedDate(Date date) {
		updated=date;
	}
	
	@Column(name="updated")
	public Date getUpdatedDate() {
		return updated;
	}

	/**
	 * Transient, so the mapped column stays updatedDate. This view returns 0 when the date is
	 * unset.
	 */
	@Transient
	public Long getUpdated() {
		if(updated != null) return updated.getTime();
		return 0L;
	}

	public void setUpdated(Long updated) {
		// A null argument clears the date, and any other value is wrapped in a new Date of those
		// milliseconds.
		if(updated == null) this.updated = null;
		else this.updated = new Date(updated.longValue());
	}

	public Long getTimestamp() {
		if(timestamp == null) return 0L;
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public AccountObject.State getState() {
		if(state == null) return AccountObject.State.UNSYNCED;
		return state;
	}

	public void setState(AccountObject.State state) {
		this.state = state;
	}
	
}
