package org.welvavio.common.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map's objects grouped by type name (the entity's simple class name). Built and consumed by
 * DataManager; the services' dedupe methods read and prune it.
 */
public class ClientState {

	private Map<String, List<MapObject>> objects = new LinkedHashMap<String, List<MapObject>>();

	/**
	 * Never null: an absent type gives an empty list that is kept, so adding to it adds to the
	 * state.
	 */
	public List<MapObject> get(String type) {
		List<MapObject> list = objects.get(type);
		if (list == null) {
			list = new ArrayList<MapObject>();
			objects.put(type, list);
		}
		return list;
	}

	public void add(String type, MapObject object) {
		get(type).add(object);
	}

	/**
	 * Removes by identity, not equals: imported objects have no ids yet and must not match each
	 * other.
	 */
	public void remove(String type, List<MapObject> remove) {
		Iterator<MapObject> it = get(type).iterator();
		while (it.hasNext()) {
			MapObject object = it.next();
			for (MapObject r : remove) {
				if (r == object) {
					it.remove();
					break;
				}
			}
		}
	}

	public void addAll(ClientState other) {
		for (Map.Entry<String, List<MapObject>> entry : other.objects.entrySet()) {
			get(entry.getKey()).addAll(entry.getValue());
		}
	}

}
