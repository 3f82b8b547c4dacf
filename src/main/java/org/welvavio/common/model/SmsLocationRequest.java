/*
 * Map object for a location request sent to a phone, with a status string, a status time, a
 * message and display styling. fromJSONProperties first lets the superclass read its fields, then
 * overwrites a local field only when properties.has(key, true) reports that key. toJSONProperties
 * does the reverse onto the superclass's object, using the same names: title for label and stroke
 * for color. The key sets differ: phone is read but not written, code is written but not read, and
 * lastMessageId and trackId appear in neither.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

@Entity
public class SmsLocationRequest extends MapObject {

	/**
	 * Status values in use; the status field accepts any string.
	 */
	public static final String STATUS_INITIAL = "notstarted";
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_SUBMITTED = "submitted";

	private String phone;
	private String label;
	/**
	 * A new request starts in STATUS_INITIAL until a status is set or read from JSON.
	 */
	private String status = STATUS_INITIAL;
	private long statusUpdated;
	private String message;
	private String lastMessageId;
	private String color;
	private String pattern;
	private String code;
	private String trackId;
	
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Absent keys leave the current value untouched, so partial updates keep the other fields.
		if(properties.has("title", true)) {
			setLabel(properties.getString("title"));
		}
		if(properties.has("stroke", true)) {
			setColor(properties.getString("stroke"));
		}
		if(properties.has("pattern", true)) {
			setPattern(properties.getString("pattern"));
		}
		if(properties.has("phone", true)) {
			setPhone(properties.getString("phone"));
		}
		if(properties.has("status", true)) {
			setStatus(properties.getString("status"));
		}
		if(properties.has("statusUpdated", true)) {
			setStatusUpdated(properties.getLong("statusUpdated"));
		}
		if(properties.has("message", true)) {
			setMessage(properties.getString("message"));
		}
	}
	/**
	 * Null fields are passed to put as they are; label, status and the others are not defaulted.
	 */
	public IJSONObject toJSONProperties() {
		IJSONObject props = super.toJSONProperties();
		props.put("title", label);
		props.put("status", status);
		props.put("statusUpdated", statusUpdated);
		props.put("message", message);
		props.put("stroke", color);
		props.put("pattern", pattern);
		props.put("code", code);
		return props;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getStatusUpdated() {
		return statusUpdated;
	}
	public void setStatusUpdated(long statusUpdated) {
		this.statusUpdated = statusUpdated;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String status) {
		this.message = status;
	}
	public String getLastMessageId() {
		return lastMessageId;
	}
	public void setLastMessageId(String messageId) {
		this.lastMessageId = messageId;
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
	public String getTrackId() {
		return trackId;
	}
	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}
}
