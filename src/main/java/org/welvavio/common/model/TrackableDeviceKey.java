/*
 * Persistent key string owned by a TrackableDeviceGroup, with an increment-generated pk and a
 * timestamp. The group maps its keys by this class's deviceGroup property and cascades every
 * operation to them, so keys are saved and removed together with their group.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
public class TrackableDeviceKey {

	private Long pk;
	private long timestamp;
	private TrackableDeviceGroup group;
	private String value;

	public TrackableDeviceKey() {
	}
	
	/**
	 * Sets the group and value only. The timestamp stays 0, and pk is assigned when the key is
	 * saved.
	 */
	public TrackableDeviceKey(TrackableDeviceGroup group, String value) {
		this.group=group;
		this.value=value;
	}
		
	@Id
	@GeneratedValue(generator="generator")
	@GenericGenerator(name="generator", strategy="increment")
	public Long getPk() {
		return pk;
	}
	public void setPk(Long pk) {
		this.pk = pk;
	}

	
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public TrackableDeviceGroup getDeviceGroup() {
		return group;
	}
	public void setDeviceGroup(TrackableDeviceGroup group) {
		this.group = group;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
