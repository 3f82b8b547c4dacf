/*
 * Base service for map objects that belong to a folder, adding Folder to the dependency list and
 * to the link dependencies. On persist, link keeps the object's folder membership in step with its
 * folder id, and on removal unlink detaches it from its current folder. purgeDeadReferences clears
 * folder ids that point at folders absent from a client state. Subclasses implement dedupe using
 * the two areDuplicates checks, which treat points as equal when distanceFrom gives 5 or less.
 */
package org.welvavio.common.mapobject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Folder;
import org.welvavio.common.model.GeoMapObject;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;

public abstract class GeoMapObjectService<T extends GeoMapObject> extends MapObjectService<T> {

	public GeoMapObjectService(Class<T> c) {
		super(c);
		dependencies.add(Folder.class);
	}
	
	public GeoMapObjectService(Class<T> theClass, ComponentMap components) {
		super(theClass, components);
		dependencies.add(Folder.class);
	}

	@Override
	public String[] getLinkDependencies() {
		return new String[] {"Folder"};
	}

	@Override
	public void unlink(GeoMapObject obj) {
		Folder oldFolder = obj.getFolder();
		if (oldFolder != null) {
			oldFolder.removeChild(obj);
		}
	}
	
	@Override
	public void link(GeoMapObject obj) {
		String id = obj.getFolderId();
		Folder folder = obj.getFolder();
		// The folder link is stale when the object has a folder but its id was cleared or now
		// names a different folder.
		if (folder != null && (id == null || !id.equals(folder.getId()))) {
			// changed folders, remove from old first and invalidate folder
			folder.removeChild(obj);
			folder = null;
		}
		if (folder == null && id != null) {
			// need to link in with the new folder
			folder = dao.getMapObject(Folder.class, id);
			if (folder != null) {
				folder.addChild(obj);
			}						
		}
	}
	
	/**
	 * Clears each object's folder id unless that id belongs to a Folder in the given client state,
	 * so no object points at a folder the state lacks.
	 */
	void purgeDeadReferences(List<T> objects, ClientState state) {

		List<MapObject> folders = state.get(Folder.class.getSimpleName());
		Set<String> ids = new HashSet<String>();
		for (MapObject folder : folders) {
			ids.add(folder.getId());
		}
		for (T object : objects) {
			if (object.getFolderId() != null && !ids.contains(object.getFolderId())) object.setFolderId(null);
		}
	}

	protected boolean areDuplicates(Way w1, Way w2) {
		if (w1 == null || w2 == null) return false;
		List<Waypoint> l1 = w1.makeWaypoints();
		List<Waypoint> l2 = w2.makeWaypoints();		
		// A polygon may be stored one point short of its closed form, so its first point is cloned
		// onto the end; for example 4 points against 5 becomes 5 against 5.
		if (w1.isPolygon() && l1.size() == l2.size() - 1) {
			l1.add(l1.get(0).clone());
		}
		if (w2.isPolygon() && l2.size() == l1.size() - 1) {
			l2.add(l2.get(0).clone());
		}
		if (l1.size() != l2.size()) return false;
		for (int i = 0; i < l1.size(); i++) {
			// Points are compared pairwise in order, so the same path listed in reverse order is
			// not a duplicate.
			if (l1.get(i).distanceFrom(l2.get(i)) > 5) return false;
		}		
		return true;
	}
	
	protected boolean areDuplicates(Waypoint w1, Waypoint w2) {
		if (w1 == null || w2 == null) return false;
		if (w1.distanceFrom(w2) <= 5) return true;
		return false;
	}
	
	public abstract int dedupe(ClientState removeFrom, ClientState checkAgainst);
	
}
