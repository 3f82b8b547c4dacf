package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registry of per-type MapObjectServices, keyed by the entity's simple class name, and the
 * whole-map conversions between the database, GeoJSON and ClientState. Every whole-map pass walks
 * the types in dependency order (a type after the types its service depends on), so that a
 * linked object (folder, assignment, period) is stored before the objects that link to it.
 */
@Component
public class DataManager {

	private Map<String, MapObjectService<?>> services = new LinkedHashMap<String, MapObjectService<?>>();
	private List<String> orderedTypes;
	@Autowired
	public ICommonDAO dao;

	public DataManager() {}

	public DataManager(ComponentMap components) {
		this.dao = components.get(ICommonDAO.class);
	}

	/**
	 * Synchronized because each service registers itself while it is being built. Registering a
	 * name again replaces the earlier service.
	 */
	public synchronized <T extends MapObject> void register(String type, MapObjectService<T> service) {
		services.put(type, service);
		orderedTypes = null;
	}

	/**
	 * Null for a type name nobody registered.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends MapObject> MapObjectService<T> getService(String type) {
		return (MapObjectService<T>) services.get(type);
	}

	/**
	 * Registered type names, each after every registered type its service depends on; otherwise
	 * in registration order. Dependencies on unregistered types are ignored; a cycle throws.
	 */
	public synchronized List<String> getOrderedTypes() {
		if (orderedTypes == null) {
			List<String> order = new ArrayList<String>();
			Set<String> visiting = new HashSet<String>();
			for (String type : services.keySet()) {
				visit(type, order, visiting);
			}
			orderedTypes = Collections.unmodifiableList(order);
		}
		return orderedTypes;
	}

	private void visit(String type, List<String> order, Set<String> visiting) {
		if (order.contains(type)) return;
		if (!visiting.add(type)) throw new IllegalStateException("Circular map object dependency at " + type);
		for (Class<? extends MapObject> dependency : services.get(type).getDependencies()) {
			String name = dependency.getSimpleName();
			if (!name.equals(type) && services.containsKey(name)) visit(name, order, visiting);
		}
		visiting.remove(type);
		order.add(type);
	}

	/**
	 * Every object of the request's map, by type.
	 */
	public ClientState fromDB() {
		ClientState state = new ClientState();
		for (String type : getOrderedTypes()) {
			for (MapObject obj : dao.getMapObjects(getService(type).getC())) {
				state.add(type, obj);
			}
		}
		return state;
	}

	/**
	 * The objects of the request's map stored after the given time.
	 */
	public ClientState fromDB(Date since) {
		ClientState state = new ClientState();
		for (String type : getOrderedTypes()) {
			MapObjectService<MapObject> service = getService(type);
			for (MapObject obj : service.since(since)) {
				state.add(type, obj);
			}
		}
		return state;
	}

	public ClientState fromGeoJSON(IJSONObject json) {
		return fromGeoJSON(json, false);
	}

	/**
	 * Reads a FeatureCollection. A feature's type is its properties' "class"; a feature without
	 * one (plain GPX/KML/GeoJSON imports) is a Marker if it is a Point and a Shape otherwise.
	 * Features of unregistered types are skipped. With lenient (files from outside), a feature that
	 * fails to parse is skipped too; otherwise the failure propagates.
	 */
	public ClientState fromGeoJSON(IJSONObject json, boolean lenient) {
		ClientState state = new ClientState();
		IJSONArray features = json == null ? null : json.getJSONArray("features");
		if (features == null) return state;
		for (int i = 0; i < features.size(); i++) {
			IJSONObject feature = features.getJSONObject(i);
			try {
				add(state, typeOf(feature), feature);
			} catch (RuntimeException e) {
				if (!lenient) throw e;
			}
		}
		return state;
	}

	/**
	 * Reads the bulk-save form: an object keyed by type name, each holding an array of that type's
	 * features.
	 */
	public ClientState fromJSON(IJSONObject json) {
		ClientState state = new ClientState();
		for (String type : getOrderedTypes()) {
			IJSONArray features = json.getJSONArray(type);
			if (features == null) continue;
			for (int i = 0; i < features.size(); i++) {
				add(state, type, features.getJSONObject(i));
			}
		}
		return state;
	}

	private String typeOf(IJSONObject feature) {
		IJSONObject properties = feature.getJSONObject("properties");
		String type = properties == null ? null : properties.getString("class");
		if (type != null) return type;
		IJSONObject geometry = feature.getJSONObject("geometry");
		if (geometry == null) return null;
		return "Point".equals(geometry.getString("type")) ? "Marker" : "Shape";
	}

	private void add(ClientState state, String type, IJSONObject feature) {
		MapObjectService<MapObject> service = type == null ? null : getService(type);
		if (service == null) return;
		MapObject obj = service.create();
		obj.fromGeoJSON(feature);
		state.add(type, obj);
	}

	public IJSONObject toGeoJSON(ClientState state) {
		return toGeoJSON(state, -1);
	}

	/**
	 * A FeatureCollection in type order; each object sends only what changed at or after since
	 * (unchanged properties as a "nop" stub, geometry left out).
	 */
	public IJSONObject toGeoJSON(ClientState state, long since) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		for (String type : getOrderedTypes()) {
			for (MapObject obj : state.get(type)) {
				features.add(obj.toGeoJSON(since));
			}
		}
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("type", "FeatureCollection");
		json.put("features", features);
		return json;
	}

	/**
	 * Stores the state in type order. fromClient saves through the permission-checked save (which
	 * also queues the change upstream) after dropping folder ids that point at no folder in the
	 * state; otherwise (state from the server) objects are persisted as they are.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void toDB(ClientState state, boolean fromClient) {
		for (String type : getOrderedTypes()) {
			MapObjectService<MapObject> service = getService(type);
			List<MapObject> objects = state.get(type);
			if (fromClient && service instanceof GeoMapObjectService) {
				((GeoMapObjectService) service).purgeDeadReferences(objects, state);
			}
			for (MapObject obj : objects) {
				if (fromClient) {
					service.save(obj);
				} else {
					service.persist(obj);
				}
			}
		}
	}

	/**
	 * Deletes every object of the request's map, dependants first.
	 */
	public void removeAllFromDB() {
		List<String> types = getOrderedTypes();
		for (int i = types.size() - 1; i >= 0; i--) {
			for (MapObject obj : dao.getMapObjects(getService(types.get(i)).getC())) {
				dao.deleteMapObject(obj);
			}
		}
	}

	/**
	 * {type: [id, ...]} for every type, listing the ids of the request's map.
	 */
	public IJSONObject getIDs() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		for (String type : getOrderedTypes()) {
			IJSONArray ids = RuntimeProperties.getJSONProvider().getJSONArray();
			for (MapObject obj : dao.getMapObjects(getService(type).getC())) {
				ids.add(obj.getId());
			}
			json.put(type, ids);
		}
		return json;
	}

	/**
	 * Removes from removeFrom every object that a geo service finds duplicated in checkAgainst,
	 * and returns how many were removed.
	 */
	@SuppressWarnings("rawtypes")
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
		int count = 0;
		for (String type : getOrderedTypes()) {
			MapObjectService service = getService(type);
			if (service instanceof GeoMapObjectService) {
				count += ((GeoMapObjectService) service).dedupe(removeFrom, checkAgainst);
			}
		}
		return count;
	}

}
