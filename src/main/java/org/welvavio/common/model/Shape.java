/*
 * Persists a styled Way geometry with stroke color, pattern, width, opacity, fill, label and
 * comments. fromJSONProperties and toJSONProperties translate between GeoJSON-style keys, where
 * opacities are fractions from 0 to 1, and the stored fields, where they are percentages from 0 to
 * 100. The route or track kind is kept on the Way, or in cachedWayType while no Way exists.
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
import org.welvavio.base.gpx.WayType;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Shape extends GeoMapObject {

	private Way way;
	private String color;
	private String pattern;
	private String label;
	private String comments;
	/**
	 * The opacity fields use a 0–100 scale; the defaults are width 1, stroke 100 and fill 10.
	 */
	private Float weight = 1f;
	private Float strokeOpacity = 100f;
	private Float fill = 10f;
	
	private WayType cachedWayType = null;	// cached value from gpstype, if way is undefined
	
	@Override
	public @Transient GeometryObject getGeometry(boolean initialize) {
		// With initialize true a missing Way is created and kept, so later calls return that same
		// Way.
		if(initialize && way == null) way = new Way();
		return way;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		this.setLabel(properties.getString("title"));
		this.setComments(properties.getString("description"));
		this.setColor(properties.getString("stroke"));
		this.setPattern(properties.getString("pattern"));
		this.setWeight(properties.getFloat("stroke-width", 1f));
		// Fractions are scaled to percent, e.g. stroke-opacity 0.5 becomes 50; missing values give
		// 100 and 10.
		this.setStrokeOpacity(properties.getFloat("stroke-opacity", 1f) * 100);
		this.setFill(properties.getFloat("fill-opacity", .10f) * 100);
		if(way != null) {
			// Only the exact text ROUTE gives a route; anything else, including no value, becomes
			// a track.
			way.setGpstype("ROUTE".equals(properties.getString("gpstype")) ? WayType.ROUTE : WayType.TRACK);
		} else {
			cachedWayType = ("ROUTE".equals(properties.getString("gpstype")) ? WayType.ROUTE : WayType.TRACK);
		}
		// Keys read last, already on the 0–100 scale, override the GeoJSON-style values set above.
		if(properties.has("label", false)) this.setLabel(properties.getString("label"));
		if(properties.has("comments", false)) this.setComments(properties.getString("comments"));
		if(properties.has("color", true)) this.setColor(properties.getString("color"));
		if(properties.has("weight", true)) this.setWeight(properties.getFloat("weight", 1f));
		if(properties.has("strokeOpacity", true)) this.setStrokeOpacity(properties.getFloat("strokeOpacity", 100f));
		// A non-null fill overrides the value taken from fill-opacity.
		Float propFill = properties.getFloat("fill");
		if(propFill != null) this.setFill(propFill);
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		properties.put("description", comments);
		properties.put("stroke", color);
		properties.put("pattern", pattern);
		properties.put("stroke-width", weight);
		// Percent is divided back to a fraction, e.g. 50 gives 0.5; null fields fall back to 1 and
		// 0.10.
		properties.put("stroke-opacity", strokeOpacity != null ? strokeOpacity / 100 : 1);
		properties.put("fill", color);
		properties.put("fill-opacity", fill != null ? fill / 100 : .10f);
		// The Way's type takes precedence; cachedWayType is used only when there is no Way or it
		// has no gpstype.
		if(way != null && way.getGpstype() != null) {
			properties.put("gpstype", way.getGpstype().toString());
		} else if(cachedWayType != null) {
			properties.put("gpstype", cachedWayType.toString());
		}
		return properties;
	}

	/**
	 * Cascade ALL with DELETE_ORPHAN makes saving or deleting the shape apply to its Way too; a
	 * missing Way row loads as null.
	 */
	@ManyToOne
	@Cascade(value = { CascadeType.ALL, CascadeType.DELETE_ORPHAN })
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}
	
	/**
	 * Returns the same Way as getWay, typed as Way and kept out of the mapping.
	 */
	@Transient
	public Way getGeometry() {
		return way;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Float getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(Float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	public Float getFill() {
		return fill;
	}

	public void setFill(Float fill) {
		this.fill = fill;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}

	@Lob
	public String getComments() {
		return comments;
	}


}
