/*
 * Holds an assignment's persisted fields and their JSON mapping: title, resource type, status and
 * operational period id are read in and written back under the same keys. The period link exists
 * twice, as the mapped OperationalPeriod and as a transient id string, and getOperationalPeriodId
 * reconciles the two so services can compare the wanted period with the current one. The four
 * child sets are inverse sides of mappings owned by each child's assignment property, so the add
 * and remove helpers update both sides together.
 */
package org.welvavio.common.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

/**
 * A search area (a Way) worked by a resource type during one operational period. Resources,
 * clues, field tracks and field waypoints hang off it; each child owns the link through its
 * assignment property.
 */
@Entity
public class Assignment extends GeoMapObject {

	public static enum ResourceType {
		GROUND, DOG, MOUNTED, OHV, WATER
	}

	public static enum Status {
		DRAFT, PREPARED, INPROGRESS, COMPLETED
	}

	private Way way;
	private String label;
	private ResourceType resourceType;
	private Status status;
	private OperationalPeriod operationalPeriod;
	private String operationalPeriodId;
	/**
	 * Initialized so the add and remove helpers work on a new, unsaved assignment.
	 */
	private Set<Resource> resources = new HashSet<Resource>();
	private Set<Clue> clues = new HashSet<Clue>();
	private Set<FieldTrack> fieldTracks = new HashSet<FieldTrack>();
	private Set<FieldWaypoint> fieldWaypoints = new HashSet<FieldWaypoint>();

	@Override
	public @Transient GeometryObject getGeometry(boolean initialize) {
		// The Way is created only when initialize is true; otherwise an assignment without an area
		// returns null.
		if (initialize && way == null) way = new Way();
		return way;
	}

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The JSON key "title" carries the label.
		this.setLabel(properties.getString("title"));
		this.setResourceType(properties.getEnum(ResourceType.class, "resourceType"));
		this.setStatus(properties.getEnum(Status.class, "status"));
		// Like folderId, the period id may arrive as a string or a number.
		String id = properties.getString("operationalPeriodId");
		if (id == null) {
			Long lid = properties.getLong("operationalPeriodId");
			if (lid != null) id = lid.toString();
		}
		// Null when neither form is present, which clears any explicit id so
		// getOperationalPeriodId falls back to the mapped period.
		setOperationalPeriodId(id);
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", label);
		properties.put("resourceType", resourceType);
		properties.put("status", status);
		// Written through the getter, so an assignment with only a mapped period still sends that
		// period's id.
		properties.put("operationalPeriodId", getOperationalPeriodId());
		return properties;
	}

	/**
	 * Saving and deleting cascade to the Way, and a missing Way row loads as null instead of
	 * failing.
	 */
	@ManyToOne
	@Cascade(value = { CascadeType.ALL, CascadeType.DELETE_ORPHAN })
	@NotFound(action = NotFoundAction.IGNORE)
	public Way getWay() {
		return way;
	}

	public void setWay(Way way) {
		this.way = way;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * No cascade here: saving an assignment does not save its period, and a dangling period
	 * reference loads as null.
	 */
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public OperationalPeriod getOperationalPeriod() {
		return operationalPeriod;
	}

	public void setOperationalPeriod(OperationalPeriod operationalPeriod) {
		this.operationalPeriod = operationalPeriod;
	}

	/**
	 * An explicitly set id wins over the id of the mapped period.
	 */
	@Transient
	public String getOperationalPeriodId() {
		// Example: explicit id "12" with mapped period "9" returns "12", which
		// AssignmentService.link treats as a move to period 12.
		if (operationalPeriodId != null) return operationalPeriodId;
		return operationalPeriod == null ? null : operationalPeriod.getId();
	}

	public void setOperationalPeriodId(String operationalPeriodId) {
		this.operationalPeriodId = operationalPeriodId;
	}

	/**
	 * mappedBy makes the child's assignment column authoritative; the set is loaded lazily.
	 */
	@OneToMany(mappedBy = "assignment")
	@LazyCollection(value = LazyCollectionOption.TRUE)
	public Set<Resource> getResources() {
		return resources;
	}

	public void setResources(Set<Resource> resources) {
		this.resources = resources;
	}

	@OneToMany(mappedBy = "assignment")
	@LazyCollection(value = LazyCollectionOption.TRUE)
	public Set<Clue> getClues() {
		return clues;
	}

	public void setClues(Set<Clue> clues) {
		this.clues = clues;
	}

	@OneToMany(mappedBy = "assignment")
	@LazyCollection(value = LazyCollectionOption.TRUE)
	public Set<FieldTrack> getFieldTracks() {
		return fieldTracks;
	}

	public void setFieldTracks(Set<FieldTrack> fieldTracks) {
		this.fieldTracks = fieldTracks;
	}

	@OneToMany(mappedBy = "assignment")
	@LazyCollection(value = LazyCollectionOption.TRUE)
	public Set<FieldWaypoint> getFieldWaypoints() {
		return fieldWaypoints;
	}

	public void setFieldWaypoints(Set<FieldWaypoint> fieldWaypoints) {
		this.fieldWaypoints = fieldWaypoints;
	}

	/**
	 * Each add and remove sets the child's owning reference too; the set alone is not persisted.
	 */
	public void addResource(Resource resource) {
		resources.add(resource);
		resource.setAssignment(this);
	}

	public void removeResource(Resource resource) {
		resources.remove(resource);
		// Clearing the reference happens even when the resource was not in the set.
		resource.setAssignment(null);
	}

	public void addClue(Clue clue) {
		clues.add(clue);
		clue.setAssignment(this);
	}

	public void removeClue(Clue clue) {
		clues.remove(clue);
		clue.setAssignment(null);
	}

	public void addFieldTrack(FieldTrack track) {
		fieldTracks.add(track);
		track.setAssignment(this);
	}

	public void removeFieldTrack(FieldTrack track) {
		fieldTracks.remove(track);
		track.setAssignment(null);
	}

	public void addFieldWaypoint(FieldWaypoint waypoint) {
		fieldWaypoints.add(waypoint);
		waypoint.setAssignment(this);
	}

	public void removeFieldWaypoint(FieldWaypoint waypoint) {
		fieldWaypoints.remove(waypoint);
		waypoint.setAssignment(null);
	}

}
