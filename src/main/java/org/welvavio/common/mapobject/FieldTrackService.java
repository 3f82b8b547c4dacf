/*
 * Spring service for FieldTrack objects that plugs the assignment's field-track set into the
 * shared child linking. Its dedupe compares the tracks of an incoming state against those of
 * another state and removes the matches from the incoming one.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.FieldTrack;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FieldTrackService extends AssignmentChildService<FieldTrack> {

	public FieldTrackService() {
		super(FieldTrack.class);
		// Listed so that passes ordered by service dependencies store assignments before the
		// tracks that point at them.
		dependencies.add(Assignment.class);
	}

	public FieldTrackService(ComponentMap components) {
		super(FieldTrack.class, components);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment assignment, FieldTrack child) {
		// removeFieldTrack also nulls the track's assignment, which is the persisted side of the
		// relation.
		assignment.removeFieldTrack(child);
	}

	@Override
	public void addTo(Assignment assignment, FieldTrack child) {
		// addFieldTrack also sets the track's assignment to this one.
		assignment.addFieldTrack(child);
	}

	/**
	 * Same rule as shapes: a null label or a case-insensitive label prefix, then the tracks must match point by point.
	 */
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("FieldTrack")) {
			FieldTrack against = (FieldTrack) againstItem;
			for (MapObject fromItem : removeFrom.get("FieldTrack")) {
				FieldTrack from = (FieldTrack) fromItem;
				// Label matching is one-directional: the against label must start with the from
				// label, ignoring case.
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getWay(), from.getWay())) {
						// Guards against counting one from track twice when several against tracks
						// match it.
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}
		}
		// Done after iteration so the list being looped over is not altered mid-loop.
		removeFrom.remove("FieldTrack", dupes);
		return dupes.size();
	}

}
