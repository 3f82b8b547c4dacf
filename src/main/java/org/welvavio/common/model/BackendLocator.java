/*
 * Persistent last-known state of a locator keyed by its callsign: a position waypoint, an optional
 * way, and the time of the update. Both geometries are cascaded with ALL, so saving, updating or
 * deleting the locator carries through to them.
 */
package org.welvavio.common.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;

@Entity
public class BackendLocator {

	private String callsign;
	private Waypoint position;
	private Date updated;
	private Way way;

	@Id
	public String getCallsign() {
		return callsign;
	}
	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public Date getUpdated() {
		return updated;
	}
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/**
	 * If the referenced row is missing, the relation loads as null instead of failing.
	 */
	@ManyToOne
	@Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}
	public void setPosition(Waypoint position) {
		this.position = position;
	}

	@ManyToOne
	@Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}
	public void setWay(Way way) {
		this.way = way;
	}
}
