/*
 * Spring service for Clue objects that supplies the attach and detach steps the shared
 * assignment-child linking calls. It also drops clues from an incoming state when they repeat
 * clues already held in another state.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Clue;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ClueService extends AssignmentChildService<Clue> {

	public ClueService() {
		super(Clue.class);
		// Declared so that dependency-ordered passes handle assignments before clues.
		dependencies.add(Assignment.class);
	}

	public ClueService(ComponentMap components) {
		super(Clue.class, components);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment assignment, Clue child) {
		// removeClue also clears the clue's own assignment reference, which is the side that is
		// persisted.
		assignment.removeClue(child);
	}

	@Override
	public void addTo(Assignment assignment, Clue child) {
		assignment.addClue(child);
	}

	/**
	 * Same rule as markers: a null label or a case-insensitive label prefix, then positions within 5.
	 */
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("Clue")) {
			Clue against = (Clue) againstItem;
			for (MapObject fromItem : removeFrom.get("Clue")) {
				Clue from = (Clue) fromItem;
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getPosition(), from.getPosition())) {
						// Each from clue is listed once, so the returned count is the number of
						// distinct clues removed.
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}
		}
		// Pruning after the loops keeps the list unchanged while it is being iterated.
		removeFrom.remove("Clue", dupes);
		return dupes.size();
	}

}
