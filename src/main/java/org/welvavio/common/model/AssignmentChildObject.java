/*
 * Mapped superclass that gives geo map objects an assignment link, carried in JSON as an
 * assignmentId that comes from a stored string or from the linked Assignment entity.
 */
package org.welvavio.common.model;

import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.compatibility.IJSONObject;

@MappedSuperclass	
public abstract class AssignmentChildObject extends GeoMapObject {
	private Assignment assignment;
	private String assignmentId;

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The id may arrive as a JSON string or as a number. The string read is tried first, and a
		// numeric 42 becomes "42".
		String id = properties.getString("assignmentId");
		if (id == null) {
			Long lid = properties.getLong("assignmentId");
			if (lid != null) {
				id = lid.toString();
			}
		}
		setAssignmentId(id);
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("assignmentId", getAssignmentId());
		return properties;
	}

	@Transient
	public String getAssignmentId() {
		// An explicitly set id takes precedence, so an object read from JSON reports its id even
		// with no Assignment entity attached.
		if (assignmentId != null) return assignmentId;
		return (assignment == null)? null : assignment.getId();
	}

	public void setAssignmentId(String assignmentId) {
		// Empty strings become null, so getAssignmentId falls through to the relation's id.
		this.assignmentId = ("".equals(assignmentId)) ? null : assignmentId;
	}

	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public Assignment getAssignment() {
		return assignment;
	}

	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}
}
