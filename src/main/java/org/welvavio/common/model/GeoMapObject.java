/*
 * Abstract persisted map object that carries a geometry supplied by subclasses through getGeometry
 * and links to a folder. Reading GeoJSON loads the geometry first and then the base properties.
 * Writing adds the geometry only when its timestamp is missing or not older than the requested
 * cut-off. A flag set while reading decides whether markTimestamp also stamps the geometry, so
 * fromGeoJSON has to run before markTimestamp for that choice to take effect. The folder id is
 * kept both as a plain string and through the folder relation, and the string takes precedence.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class GeoMapObject extends MapObject {

	private Folder folder;
	private String folderId;
	/**
	 * Stays true unless the last fromGeoJSON had no geometry member; markTimestamp reads it.
	 */
	private boolean updateGeometryTimestampOnSave=true;
	
	/**
	 * Called with true when loading GeoJSON and with false when only reading; callers skip a null
	 * result in both cases.
	 */
	public abstract GeometryObject getGeometry(boolean init);
	
	public GeoMapObject() {}
		
	public void fromGeoJSON(IJSONObject json) {
		updateGeometryTimestampOnSave = true;
		IJSONObject jsgeometry = json.getJSONObject("geometry");
		if(jsgeometry != null) {
			GeometryObject geometry = getGeometry(true);
			if(geometry != null) {
				geometry.fromGeoJSON(jsgeometry);
			}
		} else {
			// Without a geometry member the stored geometry is left as it is, so its timestamp is
			// not refreshed when the object is marked.
			updateGeometryTimestampOnSave = false;
		}
		super.fromGeoJSON(json);
	}
	
	public IJSONObject toGeoJSON(long since) {
		IJSONObject json = super.toGeoJSON(since);
		GeometryObject geometry = getGeometry(false);
		if(geometry != null) {
			Long timestamp = geometry.getTimestamp();
			// Example: with since=1000, a geometry stamped 900 is left out, one stamped 1000 is
			// included, and one with a null stamp is always included. A Way receives since, while
			// other geometries are serialized whole.
			if(timestamp == null || timestamp >= since) {
				json.put("geometry", geometry instanceof Way ? ((Way) geometry).toGeoJSON(since) : geometry.toGeoJSON());				
			}
		}
		return json;
	}
		
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);

		String id = properties.getString("folderId");
		if(id == null) {
			// The folder id may arrive as a JSON number and is turned into its decimal string, so
			// 42 becomes "42".
			Long lid = properties.getLong("folderId");
			if(lid != null) {
				id = lid.toString();
			}
		}
		setFolderId(id);
	}
	
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("folderId", getFolderId());
		return properties;
	}
	
	@Transient
	public String getFolderId() {
		// An explicitly set string wins over the id of the related folder.
		if(folderId != null) {
			return folderId;
		}
		return folder == null ? null : folder.getId();
	}
	
	public void setFolderId(String folderId) {
		this.folderId = folderId;
		// Clearing the id also clears the folder, so getFolderId cannot fall back to the old
		// folder's id.
		if(folderId == null) {
			setFolder(null);
		}
	}
	
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public void markTimestamp(Long timestamp) {
		super.markTimestamp(timestamp);
		if(updateGeometryTimestampOnSave) {
			GeometryObject geometry = getGeometry(false);
			if(geometry != null) {
				geometry.setTimestamp(timestamp);
			}
		}
	}

}
