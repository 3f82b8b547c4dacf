/*
 * Persisted group of locators whose display and tracking settings are exchanged as JSON
 * properties. Timeout and hide-after are kept in minutes and written as seconds. The colour is
 * written under stroke, and the group code and expiry value are carried unchanged. A transient
 * refresh flag can be set by callers and is not stored.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.welvavio.compatibility.IJSONObject;

@Entity
public class LocatorGroup extends MapObject {

	public static final String CODE_PROPERTY = "code";
	public static final String EXPIRES_PROPERTY = "expires";

	private String label;
	private Integer timeoutMinutes;
	private Integer hideAfter;
	private Integer trackLength;
	private String color;
	private String pattern;
	private String code;
	private Long expires;
	
	private boolean refreshOnSave = false;
	
	/**
	 * Timeout and hide-after start at zero, and the track length starts at 1000.
	 */
	public LocatorGroup() {
		super();
		timeoutMinutes = 0;
		hideAfter = 0;
		trackLength = 1000;
	}
	
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Title and stroke are read first; label and color then replace them when present, so
		// color wins over stroke.
		setLabel(properties.getString("title"));
		Integer jsTimeout = properties.getInteger("timeout");
		// Seconds become whole minutes by integer division: 90 becomes 1. A missing key gives
		// null.
		setTimeout(jsTimeout == null ? null : jsTimeout / 60);
		Integer jsHideAfter = properties.getInteger("hideAfter");
		setHideAfter(jsHideAfter == null ? null : jsHideAfter / 60);
		setTrackLength(properties.getInteger("trackLength"));
		setColor(properties.getString("stroke"));
		setPattern(properties.getString("pattern"));
		setCode(properties.getString("code"));
		// Missing code or expires entries set these fields to null, replacing earlier values.
		setExpires(properties.getLong("expires"));

		if(properties.has("label", false)) {
			setLabel(properties.getString("label"));
		}
		
		if(properties.has("color", false)) {
			setColor(properties.getString("color"));
		}
	}
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		// Minutes are converted back to seconds, so 1 becomes 60; a value of 90 read earlier is
		// written back as 60.
		properties.put("timeout", timeoutMinutes == null ? null : timeoutMinutes * 60);
		properties.put("hideAfter", hideAfter == null ? null : hideAfter * 60);
		// Unlike Locator, a null track length is written as null.
		properties.put("trackLength", trackLength);
		// The colour is written only under stroke; color is accepted on input but not written.
		properties.put("stroke", color);
		properties.put("pattern", pattern);
		properties.put("code", code);
		properties.put("expires", getExpires());
		return properties;
	}

	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getTimeout() {
		return timeoutMinutes;
	}
	public void setTimeout(Integer timeoutMinutes) {
		this.timeoutMinutes = timeoutMinutes;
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

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Transient, so it is not stored, and neither JSON method reads or writes it.
	 */
	@Transient
	public boolean isRefreshOnSave() {
		return refreshOnSave;
	}
	public void setRefreshOnSave(boolean refreshOnSave) {
		this.refreshOnSave = refreshOnSave;
	}
	
	public Long getExpires() {
		return expires;
	}
	public void setExpires(Long time) {
		this.expires = time;
	}
	
}
