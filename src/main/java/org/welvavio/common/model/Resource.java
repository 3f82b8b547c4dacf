/*
 * A mapped entity of type PERSON or EQUIPMENT with a name and agency, serialized through JSON
 * properties and carrying no geometry of its own.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.welvavio.base.model.GeometryObject;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Resource extends AssignmentChildObject {
	
	
	private Type type;
	private String agency;
	private String name;
	
	public static enum Type {
		PERSON, EQUIPMENT;
	}

	public Resource() {}

	/**
	 * Always null, whatever initialize is, so this entity has no geometry.
	 */
	public @Transient GeometryObject getGeometry(boolean initialize) { return null; }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// The name is read from title, then replaced by a name key if one is present;
		// toJSONProperties writes it back only as title.
		this.setName(properties.getString("title"));
		this.setAgency(properties.getString("agency"));
		this.setType(properties.getEnum(Resource.Type.class, "type"));
		if(properties.has("name", false)) {this.setName(properties.getString("name"));}
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject properties = super.toJSONProperties();
		properties.put("title", name);
		properties.put("agency", agency);
		properties.put("type", type);
		return properties;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAgency() {
		return agency;
	}

	public void setAgency(String agency) {
		this.agency = agency;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	

}
