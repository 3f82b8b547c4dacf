/*
 * Spring service for FieldWaypoint objects that plugs the assignment's waypoint set into the
 * shared child linking. Its dedupe compares the waypoints of an incoming state with another
 * state's and removes the matches from the incoming state.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.FieldWaypoint;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FieldWaypointService extends AssignmentChildService<FieldWaypoint> {

	public FieldWaypointService() {
		super(FieldWaypoint.class);
		// Listed so that dependency-ordered passes store assignments before the waypoints that
		// refer to them.
		dependencies.add(Assignment.class);
	}

	public FieldWaypointService(ComponentMap components) {
		super(FieldWaypoint.class, components);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment assignment, FieldWaypoint child) {
		// removeFieldWaypoint also clears the waypoint's assignment, the side of the relation that
		// is saved.
		assignment.removeFieldWaypoint(child);
	}

	@Override
	public void addTo(Assignment assignment, FieldWaypoint child) {
		// addFieldWaypoint also points the waypoint back at this assignment.
		assignment.addFieldWaypoint(child);
	}

	/**
	 * Same rule as markers: a null label or a case-insensitive label prefix, then positions within 5.
	 */
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("FieldWaypoint")) {
			FieldWaypoint against = (FieldWaypoint) againstItem;
			for (MapObject fromItem : removeFrom.get("FieldWaypoint")) {
				FieldWaypoint from = (FieldWaypoint) fromItem;
				// With either label null, only the positions decide; otherwise "WP 12" against
				// matches "wp 1" from, by an uppercase prefix.
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getPosition(), from.getPosition())) {
						if (dupes.contains(from)) continue;
						// Keeps each from waypoint in the list once, so the count reflects
						// distinct removals.
						dupes.add(from);
					}
				}
			}
		}
		// Applied after both loops so the iterated list is not modified during iteration.
		removeFrom.remove("FieldWaypoint", dupes);
		return dupes.size();
	}

}
