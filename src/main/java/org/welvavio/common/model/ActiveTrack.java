/*
 * Mapped superclass for a styled line object whose geometry is a Way. It maps label, colour,
 * pattern, width and opacity to the GeoJSON keys "title", "stroke", "pattern", "stroke-width" and
 * "stroke-opacity". Opacity is stored as a percentage from 0 to 100 but written as a fraction.
 * Timestamps marked on the track are also passed on to its Way.
 */
package org.welvavio.common.model;

import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

@MappedSuperclass
public abstract class ActiveTrack extends GeoMapObject {

	private String color;
	private String label;
	private String pattern;
	private Float weight = 1F;
	private Float strokeOpacity = 100F;
	private Way way;

	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		Way t = getWay();
		// With create set, a missing Way is made and kept, so later calls return the same
		// instance.
		if (create && t == null) {
			t = new Way();
			way = t;
		}
		return t;
	}
		
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setLabel(properties.getString("title"));
		setWeight(properties.getFloat("stroke-width", 1F));
		// A JSON fraction such as 0.5 is stored as 50, and a missing value gives 100.
		setStrokeOpacity(100F * properties.getFloat("stroke-opacity", 1F));
		setColor(properties.getString("stroke"));
		setPattern(properties.getString("pattern"));
	}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		properties.put("stroke", color);
		properties.put("pattern", pattern);
		properties.put("stroke-width", weight);
		// The reverse step: 50 is written as 0.5, and a null opacity is written as 1.
		properties.put("stroke-opacity", strokeOpacity != null ? strokeOpacity / 100F : 1F);
		return properties;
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

	/**
	 * Every operation, including orphan deletion, cascades to the Way, and a missing Way row loads
	 * as null.
	 */
	@ManyToOne
	@Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getWay() {
		// Reads go through the protected innerGetWay, so an override there also changes
		// getGeometry and markTimestamp.
		return innerGetWay();
	}
	
	protected Way innerGetWay() {
		return this.way;
	}

	public void setWay(Way track) {
		this.way = track;
	}

	@Override
	public void markTimestamp(Long timestamp) {
		super.markTimestamp(timestamp);
		Way track = this.getWay();
		// Each timestamp passed here is also handed on to the Way.
		if (track != null) track.setIncrementalTimestamp(timestamp);
	}


}
