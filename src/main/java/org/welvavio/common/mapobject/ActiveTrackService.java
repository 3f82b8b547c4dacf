package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ActiveTrack;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;

/**
 * Base for services of live tracks (app recordings, locators).
 */
public class ActiveTrackService<T extends ActiveTrack> extends GeoMapObjectService<T> {

	public ActiveTrackService(Class<T> c) {
		super(c);
	}

	public ActiveTrackService(Class<T> c, ComponentMap components) {
		super(c, components);
	}

	/**
	 * Same rule as shapes: a null label or a case-insensitive label prefix, then the tracks must
	 * match point by point.
	 */
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		String type = getC().getSimpleName();
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get(type)) {
			ActiveTrack against = (ActiveTrack) againstItem;
			for (MapObject fromItem : removeFrom.get(type)) {
				ActiveTrack from = (ActiveTrack) fromItem;
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getWay(), from.getWay())) {
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}
		}
		removeFrom.remove(type, dupes);
		return dupes.size();
	}

}
