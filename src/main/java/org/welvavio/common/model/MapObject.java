/*
 * Abstract persisted base for map features that reads and writes GeoJSON Feature objects, with
 * subclasses adding their own keys by overriding fromJSONProperties and toJSONProperties. When
 * fromGeoJSON gets no properties, or properties marked "nop", it clears updatePropTimestampOnSave,
 * so the next markTimestamp moves timestamp but leaves propTimestamp alone. toGeoJSON(since)
 * compares propTimestamp with since and sends full properties only when they changed at or after
 * it. The update time is stored as a Date column and exposed as epoch milliseconds.
 */
package org.welvavio.common.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.welvavio.base.json.IGeoJSONIncrementallySerializable;
import org.welvavio.base.model.SarModelObject;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@MappedSuperclass
public abstract class MapObject extends SarModelObject implements IGeoJSONIncrementallySerializable {

	private String creator;

	private Long propTimestamp;
	private Long timestamp;
	private Date updated;
	private boolean updatePropTimestampOnSave = true;

	public void fromGeoJSON(IJSONObject json) {
		// Reset on every parse so a "nop" from an earlier call does not carry over to this one.
		updatePropTimestampOnSave=true;
		// No id before parsing means a new object, which gets the -2 marker below instead of
		// keeping a null propTimestamp.
		boolean blank = getId() == null;
		if(json.has("id", true)) {
			String id = json.getString("id");
			if(id == null) {
				// A numeric id yields null from getString, so it is read again as a Long and kept
				// as its decimal text.
				Long lid = json.getLong("id");
				if(lid != null) {
					id = lid.toString();
				}
			}
			setId(id);
		}
		IJSONObject properties = json.getJSONObject("properties");
		if(properties != null) {
			// "nop" marks properties as unchanged; keep the current ones and leave the property timestamp alone
			if(properties.getBoolean("nop", false)) {
				if(blank) {
					// -2 is below the -1 that toGeoJSON() passes, so a new object that arrived
					// without real properties is always sent as a stub.
					this.propTimestamp=-2l;
				}
				updatePropTimestampOnSave=false;
				if(properties.has("updated", true)) {
					setUpdated(properties.getLong("updated", null));
				}
			} else {
				fromJSONProperties(properties);
			}
		} else {
			// A missing properties object is handled like "nop", but no updated value is taken.
			if(blank) {
				this.propTimestamp=-2l;
			}
			updatePropTimestampOnSave=false;
		}


	}

	/**
	 * A null propTimestamp always gives full properties. The test is strict: with propTimestamp
	 * 100, since 150 gives the stub and since 100 gives full properties.
	 */
	public IJSONObject toGeoJSON(long since) {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "Feature");
		json.put("id", getId());
		// properties unchanged since the given time are sent as a "nop" stub
		if(propTimestamp != null && propTimestamp < since) {
			IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
			properties.put("nop", true);
			properties.put("class", getClass().getSimpleName());
			properties.put("updated", getUpdated());
			json.put("properties", properties);
		} else {
			json.put("properties", toJSONProperties());
		}
		return json;
	}

	public IJSONObject toGeoJSON() {
		// Any propTimestamp of -1 or more gives full properties.
		return toGeoJSON(-1);
	}
	
	public void fromJSONProperties(IJSONObject properties) {
		// A missing "updated" becomes 0, an epoch Date, while the "nop" path in fromGeoJSON passes
		// null and clears the date.
		this.setUpdated(properties.getLong("updated", 0l));
		this.setCreator(properties.getString("creator"));
	}
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties =  RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("class", this.getClass().getSimpleName());
		properties.put("updated", getUpdated());
		properties.put("creator", getCreator());
		return properties;
	}

	@Transient
	public Long getUpdated() {
		// A null date is reported as 0, never null.
		if(getUpdatedDate() == null) {
			return 0l;
		}
		return getUpdatedDate().getTime();
	}

	public void setUpdated(Long updated) {
		if(updated == null) {
			this.setUpdatedDate(null);
		} else {
			this.setUpdatedDate(new Date(updated));
		}
	}

	@Column(name="Updated")
	public Date getUpdatedDate() {
		return updated;
	}

	public void setUpdatedDate(Date updated) {
		this.updated = updated;
	}

	public Long getTimestamp() {
		if(timestamp == null) {
			// Falls back to the update time in milliseconds until a timestamp is set.
			return getUpdated();
		}
		return timestamp;
	}

	public void setTimestamp(Long ts) {
		this.timestamp=ts;
	}

	public Long getPropTimestamp() {
		return propTimestamp;
	}

	public void setPropTimestamp(Long ts) {
		this.propTimestamp=ts;
	}

	/**
	 * propTimestamp follows ts only if the last fromGeoJSON brought real properties, or if
	 * fromGeoJSON was never called, since the flag starts true.
	 */
	public void markTimestamp(Long ts) {
		setTimestamp(ts);
		if(updatePropTimestampOnSave) {
			setPropTimestamp(ts);
		}
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
	

}
