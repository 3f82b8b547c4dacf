/*
 * Persists a user's reference to a geo image and serializes it as a GeoJSON feature carrying a
 * bbox and image properties. When a backend image is linked, the transient getters for image id,
 * croppable flag, downloadable size, max zoom and bbox read from it. Otherwise they return the
 * locally stored values, which fromJSONProperties and fromGeoJSON fill from client JSON.
 * toJSONProperties and toGeoJSON go through those getters, so they report backend values whenever
 * the link is set.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserGeoImage extends AccountObject implements NamedAccountObject {

	private UserAccount account;
	private String code;
	private AccountObject.State state;
	private Long updated;
	private Long timestamp;

	private String title;
	private BackendGeoImage backendImage;
	/**
	 * These fallback values are used only while backendImage is null; the matching getters ignore
	 * them once the link exists.
	 */
	private String backendImageId;
	private boolean croppable;
	private Long downloadableSize;
	private double[] bbox;

	public UserGeoImage() {}

	@Override
	public IJSONObject toGeoJSON(boolean compact) {
		IJSONObject json = super.toGeoJSON(compact);
		// Reads through getBBox, so a linked backend image's box wins over the stored one; nothing
		// is written when both are null.
		double[] bbox = getBBox();
		if (bbox != null) {
			IJSONArray jsbbox = RuntimeProperties.getJSONProvider().getJSONArray();
			for (double b : bbox) { jsbbox.add(b); }
			json.put("bbox", jsbbox);
		}
		return json;
	}

	@Override
	public void fromGeoJSON(IJSONObject json) {
		super.fromGeoJSON(json);
		if (json.has("bbox", true)) {
			IJSONArray jsbbox = json.getJSONArray("bbox");
			// Fewer than four entries leave bbox unchanged, and entries past the fourth are
			// dropped, so [1,2,3,4,5] stores [1,2,3,4].
			if (jsbbox.size() > 3) {
				bbox = new double[] { jsbbox.getDouble(0), jsbbox.getDouble(1), jsbbox.getDouble(2), jsbbox.getDouble(3) };
			}
		}
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setTitle(properties.getString("title"));
		setCroppable(properties.getBoolean("croppable", false));
		setBackendImageId(properties.getString("backendImageId"));
		setDownloadableSize(properties.getLong("downloadableSize"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", getTitle());
		properties.put("croppable", isCroppable());
		properties.put("backendImageId", getBackendImageId());
		// The alias is derived from the backend image id, e.g. id "x1" gives "geoimage_x1".
		properties.put("alias", "geoimage_" + getBackendImageId());
		properties.put("downloadableSize", getDownloadableSize());
		// maxZoom is written as 0 when no backend image is linked.
		properties.put("maxZoom", getBackendImage() == null ? 0 : getBackendImage().getMaxZoom());
		return properties;
	}

	@Id
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@ManyToOne
	@NotFound(action= NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}

	public void setAccount(UserAccount account) {
		this.account = account;
	}

	public Long getUpdated() {
		// Null maps to 0, so callers always get a number; getTimestamp relies on this for its
		// fallback.
		return updated == null ? 0 : updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	@Override
	public Long getTimestamp() {
		// An unset timestamp falls back to updated, and so to 0 when both are null.
		return timestamp == null ? getUpdated() : timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public State getState() {
		// Rows with no stored state read as UNSYNCED.
		return state == null ? State.UNSYNCED : state;
	}

	public void setState(State state) {
		this.state = state;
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
		return getBackendImage() == null ? backendImageId : getBackendImage().getId();
	}

	public void setBackendImageId(String backendImageId) {
		this.backendImageId = backendImageId;
	}

	@Transient
	public boolean isCroppable() {
		// With a backend image, croppability is derived from whether that image has a neatline,
		// and the stored flag is ignored.
		return getBackendImage() == null ? croppable : getBackendImage().getNeatline() != null;
	}

	public void setCroppable(boolean croppable) {
		this.croppable = croppable;
	}

	@Transient
	public Long getDownloadableSize() {
		return getBackendImage() == null ? downloadableSize : getBackendImage().getDownloadableSize();
	}

	@Transient
	public int getMaxZoom() {
		// -1 is returned when no backend image is linked.
		return getBackendImage() == null ? -1 : getBackendImage().getMaxZoom();
	}

	public void setDownloadableSize(Long downloadableSize) {
		this.downloadableSize = downloadableSize;
	}

	@Transient
	public double[] getBBox() {
		return getBackendImage() == null ? bbox : getBackendImage().getBBox();
	}

	public void setBBox(double[] bbox) {
		this.bbox = bbox;
	}
}
