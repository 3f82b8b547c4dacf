/*
 * Account-owned group of trackable devices with its own code as the primary key, a label, a color
 * and a list of key strings. Its JSON properties add title and stroke to the superclass's
 * properties. toGeoJSONWithKeys also adds the key values. Devices and keys point back to the group
 * through their deviceGroup property, which both one-to-many lists map by.
 */
package org.welvavio.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class TrackableDeviceGroup extends AccountObject {

	private String code;
	private UserAccount account;
	private AccountObject.State state;
	private Long updated;
	private Long timestamp;
	private String color;
	private String label;
	private List<TrackableDevice> devices;
	private List<TrackableDeviceKey> keys;
	
	public TrackableDeviceGroup() {
	}
	/**
	 * Fills the new group through the inherited fromGeoJSON.
	 */
	public TrackableDeviceGroup(IJSONObject obj) {
		fromGeoJSON(obj);
	}
	
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Passing the current value as the default leaves color and label unchanged when stroke or
		// title is missing.
		setColor(properties.getString("stroke", getColor()));
		setLabel(properties.getString("title", getLabel()));
	}	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		properties.put("stroke", color);
		return properties;
	}
	
	public IJSONObject toGeoJSONWithKeys() {
		IJSONObject json = toGeoJSON();
		// getKeys() creates the list when it is null, so the loop below can use the field
		// directly. The "keys" array is added only when at least one key exists, and it contains
		// only the key values.
		if(getKeys().size() > 0) {
			IJSONArray jsonSigns = RuntimeProperties.getJSONProvider().getJSONArray();
			for(TrackableDeviceKey key : keys) {
				jsonSigns.add(key.getValue());
			}
			json.getJSONObject("properties").put("keys", jsonSigns);
		}
		return json;
	}
	
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}
	@Override
	public void setAccount(UserAccount account) {
		this.account = account;
	}
	/**
	 * Devices are deleted along with the group but are not saved through it, unlike keys, which
	 * cascade every operation.
	 */
	@OneToMany(mappedBy="deviceGroup")
	@Cascade(CascadeType.DELETE)
	public List<TrackableDevice> getTrackableDevices() {
		// Creates an empty list when none is set, so callers never receive null.
		if(devices == null) devices = new ArrayList<TrackableDevice>();
		return devices;
	}
	public void setTrackableDevices(List<TrackableDevice> devices) {
		this.devices = devices;
	}
	@OneToMany(mappedBy="deviceGroup")
	@Cascade(CascadeType.ALL)	
	public List<TrackableDeviceKey> getKeys() {
		if(keys == null) keys = new ArrayList<TrackableDeviceKey>();
		return keys;
	}
	public void setKeys(List<TrackableDeviceKey> keys) {
		this.keys = keys;
	}
	
	/**
	 * The code is the primary key and must be set before saving, since no generator is declared.
	 */
	@Id
	public String getCode() {
		return code;
	}
	@Override
	public void setCode(String code) {
		this.code = code;
	}
		
	public Long getUpdated() {
		return updated;
	}
	public void setUpdated(Long updated) {
		this.updated = updated;
	}
	/**
	 * Unlike ShortLink, timestamp and state return null here when unset.
	 */
	@Override
	public Long getTimestamp() {
		return timestamp;
	}
	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	@Override
	public AccountObject.State getState() {
		return state;
	}
	@Override
	public void setState(AccountObject.State state) {
		this.state = state;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
