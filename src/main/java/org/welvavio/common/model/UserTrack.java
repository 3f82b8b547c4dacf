/*
 * A user-owned track that carries a title and a Way geometry, persisted with Hibernate and
 * converted to and from GeoJSON. Reading runs the superclass parsing first and then copies any
 * "geometry" member into the Way, creating a Way if none is set. Writing adds the geometry only
 * for full output, or in the since-based variant. Missing state, updated and timestamp values read
 * back as defaults rather than null.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserTrack extends AccountObject implements NamedAccountObject {

	private UserAccount account;
	private String code;
	private Long pk;
	private AccountObject.State state;
	private Long timestamp;
	private String title;
	private Long updated;
	private Way way;
	
	public UserTrack() { }
	
	public UserTrack(IJSONObject json) {
		this.fromGeoJSON(json);
	}
	
	/**
	 * The Way is touched only when a "geometry" member is present, and getWay(true) creates one if
	 * needed, so input without geometry leaves the current Way as it was.
	 */
	private void setGeometryFromJSONObject(IJSONObject json) {
		IJSONObject jsgeometry = json.getJSONObject("geometry");
		if(jsgeometry != null) {
			this.getWay(true).fromGeoJSON(jsgeometry);
		}
	}
	
	@Override
	protected void updateFromFullGeoJSON(IJSONObject full) {
		super.updateFromFullGeoJSON(full);
		// Geometry is reapplied only when the full attributes actually contain it, after the
		// superclass has handled the rest.
		if(full.has("geometry", true)) {
			this.setGeometryFromJSONObject(full);
		}
	}
	
	@Override
	public void fromGeoJSON(IJSONObject json) {
		super.fromGeoJSON(json);
		this.setGeometryFromJSONObject(json);
	}
	
	@Override
	public IJSONObject toGeoJSON(boolean full) {
		IJSONObject json = super.toGeoJSON(full);
		// The superclass result may be null, and the geometry is attached only to full output.
		if(full && json != null) {
			Way way = this.way;
			if(way != null) {
				json.put("geometry", way.toGeoJSON());
			}
		}
		return json;
	}

	/**
	 * Always builds full superclass output and passes the since value on to the Way's own
	 * since-based GeoJSON.
	 */
	public IJSONObject toGeoJSON(long since) {
		IJSONObject json = super.toGeoJSON(true);
		Way way = this.way;
		if(way != null) {
			json.put("geometry", way.toGeoJSON(since));
		}
		return json;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		this.setTitle(properties.getString("title"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", this.title);
		return properties;
	}
	
	@Override
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return this.account;
	}

	@Override
	public void setAccount(UserAccount account) {
		this.account = account;
	}

	/**
	 * Hibernate's increment strategy assigns keys in the application by counting up from the
	 * highest existing value.
	 */
	@GeneratedValue(generator = "generator")
	@Id
	@GenericGenerator(name = "generator", strategy = "increment")
	public Long getPk() {
		return this.pk;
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

	@Override
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Long getUpdated() {
		// A missing update time reads as 0 rather than null.
		if(this.updated == null) { return 0L; }
		return updated;
	}

	@Override
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	@Override
	public Long getTimestamp() {
		// Falls back to the update time, which itself falls back to 0; with timestamp null and
		// updated 5000, this returns 5000.
		if(this.timestamp == null) { return this.getUpdated(); }
		return timestamp;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public AccountObject.State getState() {
		// An object with no stored state reports UNSYNCED.
		if(state == null) { return AccountObject.State.UNSYNCED; }
		return state;
	}

	@Override
	public void setState(AccountObject.State state) {
		this.state = state;
	}

	/**
	 * Cascading ALL plus DELETE_ORPHAN carries saves and deletes of the track on to its Way, and
	 * NotFound IGNORE turns a missing Way row into null.
	 */
	@ManyToOne
	@Cascade({ CascadeType.ALL, CascadeType.DELETE_ORPHAN })
	@NotFound(action = NotFoundAction.IGNORE)
	public Way getWay() {
		// The mapped accessor calls updateFromFullAttrs first, so every read, Hibernate's
		// included, goes through it.
		this.updateFromFullAttrs();
		return way;
	}

	/**
	 * Transient keeps Hibernate from treating this overload as a mapped property.
	 */
	@Transient
	public Way getWay(boolean initialize) {
		if(initialize && this.way == null) { this.way = new Way(); }
		return this.way;
	}

	public void setWay(Way way) {
		// clearFullAttrs runs before the new Way is stored.
		this.clearFullAttrs();
		this.way = way;
	}
	
}
