/*
 * Service for Resource objects, which are children of an Assignment, so Assignment is added to the
 * dependencies. removeFrom and addTo hand the resource to the assignment's own methods. dedupe
 * removes from one client state the resources whose names match resources in another, without
 * looking at position, and returns how many were removed.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Resource;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ResourceService extends AssignmentChildService<Resource> {

	public ResourceService() {
		super(Resource.class);
		dependencies.add(Assignment.class);
	}
	
	public ResourceService(ComponentMap components) {
		super(Resource.class, components);
		dependencies.add(Assignment.class);
	}

	@Override
	public void removeFrom(Assignment assignment, Resource child) {
		assignment.removeResource(child);

	}

	@Override
	public void addTo(Assignment assignment, Resource child) {
		assignment.addResource(child);

	}
	
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("Resource")) {
			Resource against = (Resource) againstItem;
			for (MapObject fromItem : removeFrom.get("Resource")) {
				Resource from = (Resource) fromItem;
				// A pair is skipped only when both names exist and the other name does not start
				// with this one, ignoring case; "Engine 12" matches "engine 1". A resource with a
				// null name therefore matches any resource in the other state.
				if (against.getName() != null && from.getName() != null && !against.getName().toUpperCase().startsWith(from.getName().toUpperCase())) continue;
				// Each resource is collected only once, however many resources it matches.
				if (dupes.contains(from)) continue;
				dupes.add(from);
			}
		}

		removeFrom.remove("Resource", dupes);
		return dupes.size();
	}

}
