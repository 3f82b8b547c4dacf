/*
 * Map object that places a georeferenced image on a map, optionally linked to a backend image
 * record. While a backend image is linked, the id, croppable flag, downloadable size, bounding box
 * and maximum zoom are all read from it and the local values are ignored. Without one, the local
 * values set from JSON apply. The bounding box travels as a top-level GeoJSON bbox array, and the
 * other fields travel as properties.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class MapGeoImage extends MapObject {

	private String backendImageId;
	private String title;
	private Long downloadableSize;
	private double[] bbox;
	private boolean croppable;
	private BackendGeoImage backendImage;
	
	public IJSONObject toGeoJSON(long since) {
		IJSONObject json = super.toGeoJSON(since);
		// Uses getBBox, so the box of a linked backend image is exported instead of the local one.
		double[] box = getBBox();
		if(box != null) {
			IJSONArray jsbbox = RuntimeProperties.getJSONProvider().getJSONArray();
			for(double b : box) { jsbbox.add(b); }
			json.put("bbox", jsbbox);
		}
		return json;
	}
	
	public void fromGeoJSON(IJSONObject json) {
		super.fromGeoJSON(json);
		if(json.has("bbox", true)) {
			IJSONArray jsbbox = json.getJSONArray("bbox");
			// Fewer than four values are ignored and the previous box is kept; values beyond the
			// fourth are dropped.
			if(jsbbox.size() > 3) {
				bbox = new double[] { jsbbox.getDouble(0), jsbbox.getDouble(1), jsbbox.getDouble(2), jsbbox.getDouble(3) };
			}
		}
	}
	
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setTitle(properties.getString("title"));
		setBackendImageId(properties.getString("backendImageId"));
		setDownloadableSize(properties.getLong("downloadableSize"));
		// croppable defaults to false when it is missing.
		setCroppable(properties.getBoolean("croppable", false));
	}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", getTitle());
		properties.put("backendImageId", getBackendImageId());
		properties.put("downloadableSize", getDownloadableSize());
		properties.put("croppable", isCroppable());
		// maxZoom is written as 0 without a backend image, while getMaxZoom returns -1 in that
		// case.
		properties.put("maxZoom", getBackendImage() == null ? 0 : getBackendImage().getMaxZoom());
		
		return properties;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public BackendGeoImage getBackendImage() {
		return backendImage;
	}
	
	public void setBackendImage(BackendGeoImage backendImage) { 
		this.backendImage = backendImage;
	}

	@Transient
	public String getBackendImageId() {
		if(getBackendImage() == null) {
			return backendImageId;
		} else {
			return getBackendImage().getId();
		}
	}

	public void setBackendImageId(String backendImageId) {
		// A value set here is hidden by getBackendImageId while a backend image is linked.
		this.backendImageId = backendImageId;
	}

	@Transient
	public boolean isCroppable() {
		if(getBackendImage() == null) {
			return croppable;
		} else {
			// A linked image counts as croppable exactly when it has a neatline.
			return getBackendImage().getNeatline() != null;
		}
	}

	public void setCroppable(boolean croppable) {
		this.croppable = croppable;
	}

	@Transient
	public Long getDownloadableSize() {
		if(getBackendImage() == null) {
			return downloadableSize;
		} else {
			return getBackendImage().getDownloadableSize();
		}
	}
	
	@Transient
	public int getMaxZoom() {
		if(getBackendImage() == null) {
			// -1 signals that no backend image is linked.
			return -1;
		} else {
			return getBackendImage().getMaxZoom();
		}
	}

	public void setDownloadableSize(Long downloadableSize) {
		this.downloadableSize = downloadableSize;
	}

	@Transient
	public double[] getBBox() {
		if(getBackendImage() == null) {
			return bbox;
		} else {
			return getBackendImage().getBBox();
		}
	}

	public void setBBox(double[] bbox) {
		this.bbox = bbox;
	}
	
	@Transient
	public String getFrontendImageId() {
		// The frontend id is this object's own id, separate from the backend image id.
		return super.getId();
	}

}
