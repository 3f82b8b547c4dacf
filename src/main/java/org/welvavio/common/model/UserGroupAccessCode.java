/*
 * Stores a signup code for a user group with an access type and expiry, and renders it as a
 * GeoJSON feature keyed by the code, optionally with a signup URL built from a server URL.
 * DisplayComparator orders codes by type from highest, then by expiry, then by code text.
 */
package org.welvavio.common.model;

import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserGroupAccessCode {

	private Long pk;
	private String code;
	private Integer type;
	private Long expires;
	private UserGroup group;

	/**
	 * The increment strategy assigns each new key as the current maximum plus one.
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

	public Long getExpires() {
		return expires;
	}

	public void setExpires(Long expires) {
		this.expires = expires;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserGroup getGroup() {
		return group;
	}

	public void setGroup(UserGroup group) {
		this.group = group;
	}

	public IJSONObject toGeoJson() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("id", getCode());

		IJSONObject props = RuntimeProperties.getJSONProvider().getJSONObject();
		props.put("type", getType());
		props.put("expires", getExpires());
		// groupName is read through group and its reference account, so both must be set before
		// serializing.
		props.put("groupName", group.getReferenceAccount().getHandle());
		json.put("properties", props);

		return json;
	}

	public IJSONObject toGeoJsonWithUrl(String serverUrl) {
		IJSONObject result = toGeoJson();
		// Adds url to the properties object that toGeoJson built.
		result.getJSONObject("properties").put("url", getUrl(serverUrl));
		return result;
	}

	@Transient
	public String getUrl(String serverUrl) {
		// serverUrl is joined as is, so it must end with its own separator; e.g. "S/" with account
		// id 7 and code abc gives "S/group/7/signup/abc".
		return serverUrl + "group/" + group.getReferenceAccountId() + "/signup/" + code;
	}

	public static class DisplayComparator implements Comparator<UserGroupAccessCode> {
		@Override
		public int compare(UserGroupAccessCode a, UserGroupAccessCode b) {
			// Sort first by access level
			int result = -Integer.compare(a.getType(), b.getType());
			if (result == 0) {
				// Then sort by expiration date
				result = Long.compare(a.getExpires(), b.getExpires());
			}

			if (result == 0) {
				// If that doesn't work, sort by token
				String aCode = a.getCode();
				String bCode = b.getCode();
				// Null codes compare as empty strings, so they sort before any non-empty code.
				if (aCode == null) aCode = "";
				if (bCode == null) bCode = "";
				result = aCode.compareToIgnoreCase(bCode);
			}

			return result;
		}
	}
}
