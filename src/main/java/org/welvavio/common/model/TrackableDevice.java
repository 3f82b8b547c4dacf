/*
 * Persistent device that can optionally belong to a TrackableDeviceGroup. It carries a label, a
 * color, a type and two time values. toGeoJSON produces a flat JSON object keyed by deviceId, with
 * the class name as its type and the display fields under "properties". It has no geometry.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class TrackableDevice implements IGeoJSONSerializable {

	private Long pk;
	private TrackableDeviceGroup group;
	private String label;
	private String color;
	private long timestamp;
	private long updated;
	private String deviceId;
	private String type;
	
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
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getUpdated() {
		return updated;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String id) {
		this.deviceId = id;
	}
	
	@Override
	public void fromGeoJSON(IJSONObject json) {
	}
	@Override
	public IJSONObject toGeoJSON() {
		// Properties hold title, stroke, type, timestamp and deviceId; pk and updated are not
		// included.
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("title", label);
		properties.put("stroke", color);			
		properties.put("type", type);			
		properties.put("timestamp", timestamp);			
		properties.put("deviceId", deviceId);			
		if (group != null) {
			// The group is referenced by its code, and only when a group is set.
			properties.put("deviceGroupId", group.getCode());
		}

		IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
		// The object id is the deviceId string, not the database pk.
		obj.put("id", deviceId);
		obj.put("type", this.getClass().getSimpleName());
		obj.put("properties", properties);

		return obj;

	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	
}
