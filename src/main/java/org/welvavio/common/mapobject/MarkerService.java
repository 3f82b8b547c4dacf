/*
 * Service for Marker objects that removes from one client state the markers that repeat markers in
 * another. A marker counts as a repeat when its label matches and its position lies within 5 of
 * the other's. Each repeat is collected once and all are removed at the end, with their count
 * returned.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Marker;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class MarkerService extends GeoMapObjectService<Marker> {

	public MarkerService() {
		super(Marker.class);
	}
	
	public MarkerService(ComponentMap components) {
		super(Marker.class, components);
	}
	
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("Marker")) {
			Marker against = (Marker) againstItem;
			for (MapObject fromItem : removeFrom.get("Marker")) {
				Marker from = (Marker) fromItem;
				// Labels match when either is null or the other marker's label starts with this
				// one's, ignoring case; for example "Camp North" matches "camp".
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getPosition(), from.getPosition())) {
						// A marker may match several others but is collected only once, so the
						// count stays right.
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}
		}
		removeFrom.remove("Marker", dupes);		
		return dupes.size();
	}

}
