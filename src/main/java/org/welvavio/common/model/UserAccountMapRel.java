/*
 * Stores a link between an account and a CollaborativeMap, with an integer type and a map id. The
 * map id falls back to the stored string when no map entity is loaded. When the runtime is not
 * upstream, the JSON output also carries the map's state.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserAccountMapRel extends AccountRel {

	private Integer type;

	private CollaborativeMap map;
	private String mapId;

	void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setType(properties.getInteger("type"));
		setMapId(properties.getString("mapId"));
	}

	IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("mapId", getMapId());
		properties.put("type", getType());
		// With a map loaded, its code replaces the mapId written just above, which is the same
		// value getMapId returns in that case.
		if (getMap() != null) {
			properties.put("mapId", getMap().getCode());
			// The state is written as the lower-cased toString of the map's state, so the map must
			// have a non-null state here.
			if (!RuntimeProperties.isUpstream())
				properties.put("state", getMap().getState().toString().toLowerCase());
		}
		return properties;
	}

	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	public CollaborativeMap getMap() {
		return map;
	}

	public void setMap(CollaborativeMap map) {
		this.map = map;
	}

	@Transient
	public String getMapId() {
		if (this.map == null) return this.mapId;
		return this.map.getCode();
	}

	public void setMapId(String id) {
		this.mapId = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	

}
