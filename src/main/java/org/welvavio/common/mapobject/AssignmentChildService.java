package org.welvavio.common.mapobject;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.AssignmentChildObject;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.compatibility.ComponentMap;

/**
 * Base for services whose objects can belong to an Assignment as well as a Folder. Linking
 * follows the folder pattern: the assignment id decides, and the subclass attaches the child to
 * the assignment's own collection.
 */
public abstract class AssignmentChildService<T extends AssignmentChildObject> extends GeoMapObjectService<T> {

	public AssignmentChildService(Class<T> c) {
		super(c);
	}

	public AssignmentChildService(Class<T> c, ComponentMap components) {
		super(c, components);
	}

	public abstract void removeFrom(Assignment assignment, T child);

	public abstract void addTo(Assignment assignment, T child);

	@Override
	public String[] getLinkDependencies() {
		return new String[] {"Folder", "Assignment"};
	}

	@Override
	@SuppressWarnings("unchecked")
	public void unlink(GeoMapObject obj) {
		super.unlink(obj);
		T child = (T) obj;
		if (child.getAssignment() != null) {
			removeFrom(child.getAssignment(), child);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void link(GeoMapObject obj) {
		super.link(obj);
		T child = (T) obj;
		String id = child.getAssignmentId();
		Assignment assignment = child.getAssignment();
		// A child whose assignment id no longer matches leaves the old assignment first.
		if (assignment != null && (id == null || !id.equals(assignment.getId()))) {
			removeFrom(assignment, child);
			assignment = null;
		}
		if (assignment == null && id != null) {
			assignment = dao.getMapObject(Assignment.class, id);
			if (assignment != null) {
				addTo(assignment, child);
			}
		}
	}

}
