/*
 * Persisted operational period drawn on the map with a stroke color, width and opacity and a fill
 * opacity. It owns a lazily loaded set of Assignments, and each Assignment points back through its
 * operationalPeriod. Opacities are kept as percentages but appear in JSON as fractions from 0 to
 * 1, so the converters multiply or divide by 100. addAssignment and removeAssignment update both
 * sides of the relation together.
 */
package org.welvavio.common.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class OperationalPeriod extends MapObject {

	private String description;
	private String color;
	/**
	 * A percentage: 10 is written as a fill-opacity of 0.1.
	 */
	private Float fill = 10f;
	private Float weight = 1f;
	private Float strokeOpacity = 100f;
	private Set<Assignment> assignments = new HashSet<Assignment>();

	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		this.setDescription(properties.getString("title"));
		this.setColor(properties.getString("stroke"));
		this.setWeight(properties.getFloat("stroke-width", 1f));
		// A stroke-opacity of 0.5 is stored as 50. A missing value gives 100, and a missing
		// fill-opacity gives 10.
		this.setStrokeOpacity(properties.getFloat("stroke-opacity", 1f) * 100f);
		this.setFill(properties.getFloat("fill-opacity", .1f) * 100f);

		// A description is used only when there is no title.
		if (description == null && properties.has("description", false)) {
			this.setDescription(properties.getString("description"));
		}
		if (properties.has("color", true)) {
			this.setColor(properties.getString("color"));
		}
		// These keys override the ones above. strokeOpacity is taken as a percentage with no
		// scaling, so 50 stays 50.
		if (properties.has("weight", true)) {
			this.setWeight(properties.getFloat("weight", 1f));
		}
		if (properties.has("strokeOpacity", true)) {
			this.setStrokeOpacity(properties.getFloat("strokeOpacity", 100f));
		}

		// A numeric fill is taken as a raw percentage and overrides fill-opacity.
		Float f = properties.getFloat("fill");
		if (f != null)
			this.setFill(f);
	}

	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", description);
		properties.put("stroke", color);
		properties.put("stroke-width", weight);
		// A null percentage writes the default fraction instead of dividing.
		properties.put("stroke-opacity", strokeOpacity != null ? strokeOpacity / 100f : 1f);
		// The fill color is written as the stroke color; no separate fill color is kept.
		properties.put("fill", color);
		properties.put("fill-opacity", fill != null ? fill / 100f : .1f);
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Float getFill() {
		return fill;
	}

	public void setFill(Float fill) {
		this.fill = fill;
	}

	public Float getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(Float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	@OneToMany(mappedBy = "operationalPeriod")
	@LazyCollection(value = LazyCollectionOption.TRUE)
	public Set<Assignment> getAssignments() {
		return assignments;
	}

	public void setAssignments(Set<Assignment> assignments) {
		this.assignments = assignments;
	}

	/**
	 * Only the Assignment side holds the mapping (mappedBy), so setting its operationalPeriod is
	 * what gets persisted; adding to the set alone would not be.
	 */
	public void addAssignment(Assignment assignment) {
		assignments.add(assignment);
		assignment.setOperationalPeriod(this);
	}

	public void removeAssignment(Assignment assignment) {
		assignments.remove(assignment);
		// Clears the back reference so the saved Assignment no longer points at this period.
		assignment.setOperationalPeriod(null);
	}
}
