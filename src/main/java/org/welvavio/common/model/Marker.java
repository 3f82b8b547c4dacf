/*
 * Map marker entity whose geometry is a single Waypoint, saved as a many-to-one with full cascade
 * and orphan deletion; a missing referenced row is ignored rather than failing the load. Reading
 * accepts title, description, symbol and marker-* keys plus its own label and comments keys, while
 * writing emits only title, description and the four marker-* keys. The icon fields are packed
 * into the url string by IconProvider.reconstruct and unpacked by IconProvider.deconstruct.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.Quadruplet;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Marker extends GeoMapObject {

	private String label;
	private String url;
	private String comments;
	private Waypoint position;
	
	@Transient
	public GeometryObject getGeometry(boolean create) {
		if(create && position == null) {
			position = new Waypoint();
		}
		return position;
	}
	
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		this.setLabel(properties.getString("title"));
		this.setComments(properties.getString("description"));
		this.setUrl(properties.getString("symbol"));
		// label and comments, when present, override the values just read, so {title:A, label:B}
		// leaves label B.
		if(properties.has("label", false)) {
			this.setLabel(properties.getString("label"));
		}
		if(properties.has("comments", false)) {
			this.setComments(properties.getString("comments"));
		}
		// Replaces the url read from "symbol"; color, rotation and size are passed on as read,
		// even if missing.
		if(properties.has("marker-symbol", true)) {
			this.setUrl(IconProvider.reconstruct(properties.getString("marker-symbol"), properties.getString("marker-color"), properties.getInteger("marker-rotation"), properties.getFloat("marker-size")));
		}
	}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		properties.put("description", comments);
		// Each of the four parts becomes its own key; no "symbol", "label" or "comments" key is
		// written.
		Quadruplet<String, String, Integer, Float> triplet = IconProvider.deconstruct(url);
		properties.put("marker-symbol", triplet.getFirst());
		properties.put("marker-color", triplet.getSecond());
		properties.put("marker-rotation", triplet.getThird());
		properties.put("marker-size", triplet.getFourth());
		return properties;
	}
	
	@ManyToOne
	@Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}

	public void setPosition(Waypoint position) {
		this.position = position;
	}

	@Transient
	public Waypoint getGeometry() {
		return position;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	@Lob
	public String getComments() {
		return comments;
	}
	
}
