/*
 * Persistent record of a tiled map image: its bounding box, max zoom, descriptive text, border and
 * neatline geometries, and an optional shared category. Bounds arrive either from tileset metadata
 * through setMetadata or from GeoJSON through fromGeoJSON, and both paths go through setBBox.
 * toGeoJSON writes the same feature shape back, adding account, url, format and projection only in
 * full mode. Border and neatline are held as GeoJSON text; when a neatline exists, the feature's
 * geometry is the neatline and the border travels under its own key. User and map image links
 * point at this record and are deleted with it.
 */
package org.welvavio.common.model;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TilesetMetadata;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class BackendGeoImage implements IGeoJSONSerializable {

	/**
	 * Codes stored in sharedCategory. getSharedCategoryStr maps them to labels, and any non-null
	 * code makes isShared true.
	 */
	public static int SHARED_VISITOR = 100;
	public static int SHARED_VISITOR_WILDERNESS = 110;
	public static int SHARED_VISITOR_WINTER = 120;
	public static int SHARED_VISITOR_BIKE = 130;
	public static int SHARED_VISITOR_RESOURCE = 140;
	public static int SHARED_VISITOR_WATER = 150;
	public static int SHARED_VISITOR_HUNTING = 160;
	public static int SHARED_MVUM = 200;
	public static int SHARED_MVUM_OSV = 210;
	public static int SHARED_HISTORIC = 300;
	
	private String id;
	private String url;
	private String neatline;
	private String border;
	private String format;
	/**
	 * Exposed together as one array in getBBox order.
	 */
	private double minLat, minLng, maxLat, maxLng;
	private int maxZoom;
	private String title;
	private String description;
	private String publisher;
	private Long created;
	private Long timestamp;
	private Long downloadableSize;
	private String accountId;
	private Integer sharedCategory;

	/**
	 * Inverse sides of the backendImage relation on UserGeoImage and MapGeoImage.
	 */
	private List<UserGeoImage> userGeoImages;
	private List<MapGeoImage> mapGeoImages;
	
	private String projectionStr;
	
	@Id
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public int getMaxZoom() {
		return maxZoom;
	}
	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}
	
	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}
	
	public double getMinLat() {
		return minLat;
	}
	
	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}
	public double getMinLng() {
		return minLng;
	}
	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}
	public double getMaxLat() {
		return maxLat;
	}
	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}
	public double getMaxLng() {
		return maxLng;
	}

	public void setSharedCategory(Integer sharedCategory) {
		this.sharedCategory = sharedCategory;
	}
	
	public Integer getSharedCategory() {
		return sharedCategory;
	}
	
	@Transient
	public String getSharedCategoryStr() {
		// The comparisons unbox the Integer, so 110 returns "Wilderness". Both null and any code
		// without a branch below yield "none".
		if (sharedCategory == null) {
			return "none";
		} else if (sharedCategory == SHARED_VISITOR) {
			return "Visitor";
		} else if (sharedCategory == SHARED_VISITOR_WILDERNESS) {
			return "Wilderness";
		} else if (sharedCategory == SHARED_VISITOR_BIKE) {
			return "Bike";
		} else if (sharedCategory == SHARED_VISITOR_RESOURCE) {
			return "Resource";
		} else if (sharedCategory == SHARED_VISITOR_WATER) {
			return "Water";
		} else if (sharedCategory == SHARED_VISITOR_HUNTING) {
			return "Hunt/Fish";
		} else if (sharedCategory == SHARED_MVUM) {
			return "MVUM";
		} else if (sharedCategory == SHARED_MVUM_OSV) {
			return "OSV";
		} else if (sharedCategory == SHARED_HISTORIC) {
			return "Historic";
		} else {
			return "none";
		}
	}
	
	@Transient
	public boolean isShared() {
		// Only nullness counts: a code that getSharedCategoryStr labels "none" still makes the
		// image shared.
		return sharedCategory != null;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	@Lob
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	@Lob
	public String getBorder() {
		return border;
	}
	public void setBorder(String border) {
		this.border = border;
	}

	@Lob
	public String getNeatline() {
		return neatline;
	}
	public void setNeatline(String neatline) {
		this.neatline = neatline;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	@Lob
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}

	@Lob
	public String getProjectionStr() {
		return projectionStr;
	}
	public void setProjectionStr(String projectionStr) {
		this.projectionStr = projectionStr;
	}
	
	public Long getCreated() {
		return created;
	}
	public void setCreated(Long created) {
		this.created = created;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	public Long getDownloadableSize() {
		return downloadableSize;
	}
	public void setDownloadableSize(Long downloadableSize) {
		this.downloadableSize = downloadableSize;
	}
	
	@Transient
	public double[] getBBox() {
		// GeoJSON bbox order [west, south, east, north], i.e. minLng, minLat, maxLng, maxLat.
		return new double[] { getMinLng(), getMinLat(), getMaxLng(), getMaxLat() };
	}

	/**
	 * Expects at least four entries in getBBox order; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setBBox(double[] bbox) {
		setMinLng(bbox[0]);
		setMinLat(bbox[1]);
		setMaxLng(bbox[2]);
		setMaxLat(bbox[3]);
	}
	
	@Transient
	public void setMetadata(TilesetMetadata metadata, boolean setBorder) {
		setMaxZoom(metadata.getMaxZoom());
		setBBox(metadata.getLngLatBounds());
		setDownloadableSize(metadata.getDownloadableSize());
		if (setBorder) {
			Way way = new Way();
			way.setPolygon(true);
			// Corners are lat/lng pairs that start at the south-west corner and go north, then
			// east, then south.
			way.setLatLngCoordinates(new double[][] { { getMinLat(), getMinLng() }, { getMaxLat(), getMinLng() }, { getMaxLat(), getMaxLng() }, { getMinLat(), getMaxLng() } });
			setBorder(way.toGeoJSON().toString());
		}
	}
	
	@Override
	public void fromGeoJSON(IJSONObject json) {
		setId(json.getString("id"));
		// bbox must hold four numbers in the same order that toGeoJSON writes.
		IJSONArray jsbbox = json.getJSONArray("bbox");
		double[] bbox = new double[] { jsbbox.getDouble(0), jsbbox.getDouble(1), jsbbox.getDouble(2), jsbbox.getDouble(3) };
		setBBox(bbox);
		IJSONObject properties = json.getJSONObject("properties");
		setTitle(properties.getString("title"));
		setDescription(properties.getString("description"));
		setPublisher(properties.getString("publisher"));
		setMaxZoom(properties.getInteger("maxZoom"));
		setCreated(properties.getLong("created"));
		setDownloadableSize(properties.getLong("downloadableSize"));
		// with a separate border, the geometry is the neatline
		if (json.has("border", true)) {
			setNeatline(json.getJSONObject("geometry").toString());
			setBorder(json.getJSONObject("border").toString());
		} else if (json.has("geometry", true)) {
			setBorder(json.getJSONObject("geometry").toString());
		}
	}
	
	@Override
	public IJSONObject toGeoJSON() {
		// The one-argument form is the full form, which includes account, url, format and
		// projection.
		return toGeoJSON(true);
	}

	/**
	 * With full false, accountId, url, format and projection are left out, leaving id, bbox,
	 * descriptive properties and geometry.
	 */
	public IJSONObject toGeoJSON(boolean full) {
		IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
		feature.put("type", "Feature");
		feature.put("id", id);
		double[] box = getBBox();
		IJSONArray jsbbox = RuntimeProperties.getJSONProvider().getJSONArray();
		for(double b : box) {
			jsbbox.add(b);
		}
		feature.put("bbox", jsbbox);
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		feature.put("properties", properties);
		properties.put("title", getTitle());
		properties.put("description", getDescription());
		properties.put("publisher", getPublisher());
		properties.put("maxZoom", getMaxZoom());
		properties.put("created", getCreated());
		properties.put("downloadableSize", getDownloadableSize());

		// A neatline marks the image as croppable. geometry carries the neatline and border
		// carries the border, which is the same layout that fromGeoJSON reads back.
		if (getNeatline() != null) {
			properties.put("croppable", true);
			feature.put("geometry", RuntimeProperties.getJSONProvider().getJSONObject(getNeatline()));
			feature.put("border", RuntimeProperties.getJSONProvider().getJSONObject(getBorder()));
		} else if (getBorder() != null) {
			feature.put("geometry", RuntimeProperties.getJSONProvider().getJSONObject(getBorder()));
		}
		
		if (full) {
			properties.put("accountId", accountId);
			properties.put("url", getUrl());
			properties.put("format", getFormat());
			// projectionStr is stored as JSON text and is parsed back into an object for output.
			if (projectionStr != null) {
				properties.put("projection", RuntimeProperties.getJSONProvider().getJSONObject(projectionStr));
			}
		}
		
		return feature;
	}

	/**
	 * Deleting this image cascades the delete to its UserGeoImage links, and the mapping below
	 * does the same for MapGeoImage links.
	 */
	@OneToMany(mappedBy="backendImage")
	@Cascade(CascadeType.DELETE)
	public List<UserGeoImage> getUserGeoImages() {
		return userGeoImages;
	}
	public void setUserGeoImages(List<UserGeoImage> userGeoImages) {
		this.userGeoImages = userGeoImages;
	}
	
	@OneToMany(mappedBy="backendImage")
	@Cascade(CascadeType.DELETE)
	public List<MapGeoImage> getMapGeoImages() {
		return mapGeoImages;
	}
	public void setMapGeoImages(List<MapGeoImage> mapGeoImages) {
		this.mapGeoImages = mapGeoImages;
	}
}
