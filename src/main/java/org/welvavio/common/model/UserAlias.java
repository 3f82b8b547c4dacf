/*
 * Stores a login alias for a user account, keyed by its name, with an optional subject, an email
 * and a Stripe id. The provider label is derived from the alias name. getUniversalID prefers the
 * subject over the name. toJSONProperties exposes only the email and the provider, while the
 * GeoJSON hooks do nothing.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAlias implements IGeoJSONSerializable {

	private String name;
	private String sub;
	private String email;
	private String stripeID;
	private UserAccount account;

	public UserAlias() {}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("email", this.getEmail());
		properties.put("provider", this.getProvider());
		return properties;
	}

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
	@Transient
	public String getUniversalID() { return this.sub != null ? this.sub : this.name; }
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getStripeID() {
		return stripeID;
	}
	public void setStripeID(String stripeID) {
		this.stripeID = stripeID;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	@Transient
	public String getProvider() {
		// Two fixed URL prefixes map to fixed labels. Any other name yields the text before its
		// first colon, so "abc:42" gives "abc", and a name with no colon comes back whole. name
		// must be non-null.
		if (name.indexOf("https://me.yahoo.com") == 0) return "yahoo";
		if (name.indexOf("https://www.google.com/accounts/o8") == 0) return "google";
		return name.split(":")[0];
	}

	/**
	 * fromGeoJSON ignores its input and toGeoJSON returns null, so aliases are exchanged only
	 * through toJSONProperties.
	 */
	@Override
	public void fromGeoJSON(IJSONObject json) {
	}

	@Override
	public IJSONObject toGeoJSON() {
		return null;
	}
}
