/*
 * Persisted live-tracking entry built on an active track, optionally backed by a linked backend
 * locator. Callsign and position are read from the linked locator when there is one. Otherwise
 * they come from an in-memory proxy locator that setPosition creates on demand, and otherwise from
 * the local field. When the inherited track has no way yet, innerGetWay turns the backend
 * locator's way, or its last position, into a new track with five values per point and stores it.
 * Timeout and hide-after are held in minutes but exchanged in JSON as seconds.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Locator extends ActiveTrack {

	private String callsign;
	private BackendLocator locator;
	private BackendLocator proxy;
	private Integer timeout;
	private Integer hideAfter;
	private Integer trackLength;
	
	/**
	 * Timeout and hide-after start at zero, and the track length starts at 1000.
	 */
	public Locator() {
		super();
		timeout = 0;
		hideAfter = 0;
		trackLength = 1000;
	}
	
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setLabel(properties.getString("title"));
		Integer jsTimeout = properties.getInteger("timeout");
		// Seconds from JSON are stored as whole minutes: 150 becomes 2 and 30 becomes 0. A missing
		// value leaves null.
		setTimeout(jsTimeout == null ? null : jsTimeout / 60);
		Integer jsHideAfter = properties.getInteger("hideAfter");
		setHideAfter(jsHideAfter == null ? null : jsHideAfter / 60);
		setTrackLength(properties.getInteger("trackLength"));
		// An existing callsign is not overwritten, including one served by a linked locator or the
		// proxy.
		if(getCallsign() == null) {
			setCallsign(properties.getString("callsign"));
		}
		// When present, label replaces the value taken from title.
		if(properties.has("label", false)) {
			setLabel(properties.getString("label"));
		}
		
		if(properties.has("color", false)) {
			setColor(properties.getString("color"));
		}
	}
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		// Minutes are converted back to seconds, so 2 becomes 120; an imported 150 is therefore
		// exported as 120.
		properties.put("timeout", timeout == null ? null : timeout * 60);
		properties.put("hideAfter", hideAfter == null ? null : hideAfter * 60);
		// A null track length is reported as 1000.
		properties.put("trackLength", trackLength == null ? 1000 : trackLength);
		properties.put("callsign", getCallsign());
		return properties;
	}
	
	public Integer getTimeout() {
		return timeout;
	}
	public void setTimeout(Integer timeoutMinutes) {
		this.timeout = timeoutMinutes;
	}

	public Integer getHideAfter() {
		return hideAfter;
	}
	public void setHideAfter(Integer hideMinutes) {
		this.hideAfter = hideMinutes;
	}

	public Integer getTrackLength() {
		return trackLength;
	}
	public void setTrackLength(Integer trackLength) {
		this.trackLength = trackLength;
	}
	
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public BackendLocator getLocator() {
		return locator;
	}
	
	public void setLocator(BackendLocator locator) {
		this.locator = locator;
		// Linking a locator discards the proxy, so later reads go to the linked locator.
		proxy = null;
	}
	
	private void proxyinit() {
		// While a locator is linked no proxy is created, and setPosition then changes nothing.
		if(locator != null) return;
		if(proxy == null) {
			proxy = new BackendLocator();
		}
	}

	public String getCallsign() {
		if(locator != null) {
			return locator.getCallsign();
		}

		// A proxy without a callsign falls through to the local field.
		if(proxy != null && proxy.getCallsign() != null) {
			return proxy.getCallsign();
		}

		return callsign;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}
	
	@Transient
	public Waypoint getPosition() {
		if(locator != null) {
			return locator.getPosition();
		}

		if(proxy != null) {
			return proxy.getPosition();
		}

		return null;
	}
	
	public void setPosition(Waypoint position) {
		proxyinit();
		if(proxy != null) proxy.setPosition(position);
	}

	@Override
	protected Way innerGetWay() {
		Way way = super.innerGetWay();
		// The stored track takes precedence; migration runs only when there is none.
		if(way != null) return way;
		if(locator != null) return migrateFromBackendLocator(locator); 
		if(proxy != null) return migrateFromBackendLocator(proxy); 
		return null;
	}

	private Way migrateFromBackendLocator(BackendLocator locator) {
		Way way = locator.getWay();
		Way activeTrack = new Way();
		if(way == null) {
			Waypoint p = locator.getPosition();
			if(p == null) return null;
			// With no way, the track is a single point from the last position, with zero as the
			// third and fifth values and the update time as the fourth.
			activeTrack.append(p.getLat(), p.getLng(), 0D, locator.getUpdated().getTime(), 0L);
		} else {
			IJSONObject json = way.toGeoJSON();
			IJSONArray coordinates = json.getJSONArray("coordinates");
			for(int i = 0; i < coordinates.size(); i ++) {
				IJSONArray coordinate = coordinates.getJSONArray(i);
				// Each coordinate is padded with zeros to five values, so [a, b] becomes [a, b, 0,
				// 0, 0], before it is loaded into the new track.
				while(coordinate.size() < 5) {
					coordinate.add(0D);
				}
			}
			activeTrack.fromGeoJSON(json);
		}
		// The migrated track is kept through setWay, and the same instance is returned.
		setWay(activeTrack);
		return activeTrack;
	}
	
}
