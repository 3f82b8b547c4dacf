/*
 * Persistent shared location that holds a Way geometry with a short tail of recent points, plus a
 * label, the sending device, the target group and a JSON metadata string. toGeoJSON builds a
 * GeoJSON Feature for clients that ask for changes since a given time. If the properties have not
 * changed since then, it sends a small "nop" marker; otherwise it sends the full properties from
 * toJSONProperties. The geometry is added only when the way itself changed at or after that time.
 * addCoordinate grows the way point by point and trims it to TAIL_LENGTH, and propertiesUpdated
 * sets both timestamps at once.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class SharedLocation {

	/**
	 * Upper bound on how many points addCoordinate keeps in the way.
	 */
	public static final int TAIL_LENGTH = 10;

	private Long pk;
	private Way way;
	private String label;
	private String fromDevice;
	private String toGroup;
	private long timestamp;
	private Long propTimestamp;
	private String metadata;
	private long updated;

	public IJSONObject toGeoJSON() {
		return toGeoJSON(0L);
	}

	public IJSONObject toGeoJSON(long since) {
		IJSONObject c = RuntimeProperties.getJSONProvider().getJSONObject();
		c.put("type", "Feature");
		c.put("id", getPk());
		// A null propTimestamp always yields full properties. For example, propTimestamp 100 and
		// since 150 gives the nop marker, while since 100 gives full properties.
		if(propTimestamp != null && propTimestamp < since) {
			IJSONObject nop = RuntimeProperties.getJSONProvider().getJSONObject();
			nop.put("nop", true);
			nop.put("class", this.getClass().getSimpleName());
			nop.put("updated", getUpdated());
			c.put("properties", nop);
		} else {
			c.put("properties", toJSONProperties());
		}
		Way way = getWay();
		// A way with a null timestamp is always included. The no-argument overload passes 0, so
		// any way with a non-negative timestamp is included too.
		if(way != null && (way.getTimestamp() == null || way.getTimestamp() >= since)) {
			c.put("geometry", getWay().toGeoJSON(since));
		}
		return c;
	}

	public IJSONObject toJSONProperties() {
		// The stored metadata JSON is the starting object, so the four keys put after it overwrite
		// any keys of the same name in the metadata.
		IJSONObject props = RuntimeProperties.getJSONProvider().getJSONObject(getMetadataJson());
		props.put("title", getLabel());
		props.put("device", getFromDevice());
		props.put("updated", getUpdated());
		props.put("sharedWith", getToGroup());
		return props;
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
	
	/**
	 * The way is saved and deleted along with this location. A missing referenced row loads as
	 * null instead of failing.
	 */
	@ManyToOne
	@Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}
	public void setWay(Way way) {
		this.way = way;
	}
	
	public String getFromDevice() {
		return fromDevice;
	}
	public void setFromDevice(String deviceId) {
		this.fromDevice = deviceId;
	}
	public String getToGroup() {
		return toGroup;
	}
	public void setToGroup(String groupId) {
		this.toGroup = groupId;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public Long getPropTimestamp() {
		return propTimestamp;
	}
	public void setPropTimestamp(Long timestamp) {
		this.propTimestamp = timestamp;		
	}
	public long getUpdated() {
		return updated;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}	

	public void propertiesUpdated(long time) {
		setPropTimestamp(time);
		setTimestamp(time);
	}
	@Column(name="metadata")
	@Lob
	public String getMetadataJson() {
		// Returning "{}" for a null value means toJSONProperties always receives parseable JSON.
		if(metadata == null) return "{}";
		return metadata;
	}
	public void setMetadataJson(String metadata) {
		this.metadata = metadata;
	}
	
	// Appends a point, keeping only the most recent TAIL_LENGTH points
	public void addCoordinate(double lat, double lng, long time, long timestamp) {
		if(way == null) { way = new Way();}
		// updated takes the point's own time, not the timestamp argument.
		updated = time;
		double[][] inbound = way.getLatLngCoordinates();
		if(inbound == null) { inbound = new double[0][]; }
		// Worked example: 3 existing points give an array of 4, and 10 existing points give an
		// array of 10.
		double[][] outbound = new double[Math.min(TAIL_LENGTH, inbound.length+1)][];
		for(int i = 0; i < outbound.length - 1; i++) {
			// The source index is i + (inbound.length - outbound.length + 1). With 10 points this
			// is i+1, which drops the oldest point; below the cap it is i, which copies every
			// point.
			outbound[i] = inbound[i - outbound.length + 1 + inbound.length];
		}
		// Each point is stored as {lat, lng, 0.0, time, timestamp}.
		outbound[outbound.length - 1] = new double[] {lat, lng, 0.0, time, timestamp};
		way.setLatLngCoordinates(outbound);
	}
}
