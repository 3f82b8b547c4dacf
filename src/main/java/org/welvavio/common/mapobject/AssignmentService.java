/*
 * Spring service for Assignment objects that, after the inherited linking, attaches each
 * assignment to the operational period its id names and detaches it on unlink. link compares the
 * wanted period id with the currently mapped period and loads a new period through the DAO only
 * when they differ. dedupe prunes assignments from an incoming state when they repeat assignments
 * already present in another state.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.OperationalPeriod;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class AssignmentService extends GeoMapObjectService<Assignment> {

	public AssignmentService() {
		super(Assignment.class);
		// Declared so that passes ordered by service dependencies handle operational periods
		// before assignments.
		dependencies.add(OperationalPeriod.class);
	}

	public AssignmentService(ComponentMap components) {
		super(Assignment.class, components);
		dependencies.add(OperationalPeriod.class);
	}

	@Override
	public String[] getLinkDependencies() {
		return new String[] {"Folder", "OperationalPeriod"};
	}

	@Override
	public void unlink(GeoMapObject obj) {
		super.unlink(obj);
		Assignment assignment = (Assignment) obj;
		if (assignment.getOperationalPeriod() != null) {
			assignment.getOperationalPeriod().removeAssignment(assignment);
		}
	}

	/**
	 * Same pattern as the folder link: a changed period id leaves the old period first.
	 */
	@Override
	public void link(GeoMapObject obj) {
		super.link(obj);
		Assignment assignment = (Assignment) obj;
		String id = assignment.getOperationalPeriodId();
		OperationalPeriod period = assignment.getOperationalPeriod();
		// getOperationalPeriodId falls back to the mapped period's id, so with no explicit id this
		// test fails and the link stays; with explicit id "7" while mapped to period "3", the
		// assignment leaves period 3 and period 7 is looked up.
		if (period != null && (id == null || !id.equals(period.getId()))) {
			period.removeAssignment(assignment);
			period = null;
		}
		if (period == null && id != null) {
			period = dao.getMapObject(OperationalPeriod.class, id);
			// An id that matches no stored period leaves the assignment with no period at all.
			if (period != null) {
				period.addAssignment(assignment);
			}
		}
	}

	/**
	 * Same rule as shapes: a null label or a case-insensitive label prefix, then the areas must
	 * match point by point.
	 */
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("Assignment")) {
			Assignment against = (Assignment) againstItem;
			for (MapObject fromItem : removeFrom.get("Assignment")) {
				Assignment from = (Assignment) fromItem;
				// The prefix test runs one way only: against "Sector 4A" matches from "sector 4",
				// but against "Sector 4" does not match from "Sector 4A".
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getWay(), from.getWay())) {
						// A from item already matched by an earlier against item is skipped, so it
						// is listed and counted once.
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}
		}
		// Removal waits until both loops finish, so removeFrom's list is never modified while it
		// is being iterated.
		removeFrom.remove("Assignment", dupes);
		return dupes.size();
	}

}
