/*
 * Records one queued change waiting to be synced: the item's type, parent and item ids, the
 * action, a JSON payload, a retry count and a creation time. Unless an id is set, the id is built
 * from type, parent and item, so a later change to the same item gets the same key and can be
 * folded in with merge. toGeoJSON and fromGeoJSON round-trip every field, with id at the top level
 * and the rest under properties.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class PendingSyncItem implements IGeoJSONSerializable {

	private String id;
	private String type;
	private String parentId;
	private String itemId;
	private String action;
	private String json;
	private Integer tries;
	private Long created;
	
	/**
	 * E.g. Shape, p1, s9 gives Shape-p1-s9; a null part appears as the text null.
	 */
	public static String generateId(String type, String parentId, String itemId) {
		return type + "-" + parentId + "-" + itemId;
	}

	@Override
	public void fromGeoJSON(IJSONObject json) {
		this.setId(json.getString("id"));
		IJSONObject properties = json.getJSONObject("properties");
		this.setType(properties.getString("type"));
		this.setParentId(properties.getString("parentId"));
		this.setItemId(properties.getString("itemId"));
		this.setAction(properties.getString("action"));
		this.setJson(properties.getString("json"));
		this.setTries(properties.getInteger("tries"));
		this.setCreated(properties.getLong("created"));
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
		json.put("id", this.getId());
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		properties.put("type", this.getType());
		properties.put("parentId", this.getParentId());
		properties.put("itemId", this.getItemId());
		properties.put("action", this.getAction());
		properties.put("json", this.getJson());
		properties.put("tries", this.getTries());
		properties.put("created", this.getCreated());		
		json.put("properties", properties);
		return json;
	}
	
	@Id
	public String getId() {
		// An explicit id wins; otherwise the id is derived from the current fields, so while no id
		// is set, changing type, parentId or itemId changes it.
		if(id != null) return id;
		return generateId(type, parentId, itemId);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Lob
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
		
	public Integer getTries() {
		// Null reads as 0, so a new item starts with no recorded tries.
		return (tries == null) ? 0 : tries;
	}

	public void setTries(Integer tries) {
		this.tries = tries;
	}
	
	public Long getCreated() {
		// Null reads as 0.
		if(created == null) return 0L;
		return created;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	/**
	 * A CREATE followed by an UPDATE stays CREATE, since the item has not yet been created on the
	 * other side; any other pair takes the newer action, e.g. CREATE then DELETE becomes DELETE.
	 * Tries, created and any explicit id are kept from this item.
	 */
	public void merge(PendingSyncItem newer) {
		if("CREATE".equals(this.action) && "UPDATE".equals(newer.getAction())) {
			this.action = "CREATE";
		} else {
			this.action = newer.getAction();
		}
		this.setType(newer.getType());
		this.setParentId(newer.getParentId());
		this.setItemId(newer.getItemId());
		this.setJson(newer.getJson());
	}
}
