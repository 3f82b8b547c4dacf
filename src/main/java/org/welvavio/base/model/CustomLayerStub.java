/*
 * Holds the settings of a custom map layer (name, type, URL template, maximum resolution and an
 * alpha overlay flag), filled through setters or from a JSON object, and turns them into a
 * MapSource for the map.
 */
package org.welvavio.base.model;

import javax.persistence.Lob;
import javax.persistence.Transient;

import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.MapSource.Type;
import org.welvavio.compatibility.IJSONObject;

public class CustomLayerStub implements ICustomLayer {
	
	private String name;
	private Type type;
	private String template;
	private Integer maxresolution;
	private boolean alphaOverlay;
	
	public CustomLayerStub() {}
	
	/**
	 * Reads each setting by key; the integer and strings come back as the JSON wrapper returns
	 * them, while alphaOverlay falls back to false when the key is absent.
	 */
	public CustomLayerStub(IJSONObject jsobj) {
		this.setName(jsobj.getString("name"));
		this.setType(jsobj.getEnum(Type.class, "type"));
		this.setTemplate(jsobj.getString("template"));
		this.setMaxresolution(jsobj.getInteger("maxresolution"));
		this.setAlphaOverlay(jsobj.getBoolean("alphaOverlay", false));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Lob
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Integer getMaxresolution() {
		return maxresolution;
	}

	public void setMaxresolution(Integer maxresolution) {
		this.maxresolution = maxresolution;
	}

	public boolean isAlphaOverlay() {
		return alphaOverlay;
	}

	public void setAlphaOverlay(boolean alphaOverlay) {
		this.alphaOverlay = alphaOverlay;
	}

	@Override
	@Transient
	public MapSource asMapSource() {
		MapSource source = new MapSource();
		source.setType(type);
		source.setTemplate(template);
		// Only TILE and TMS sources take their zoom limit from maxresolution; every other type
		// gets a fixed maximum zoom of 20.
		if (type == Type.TILE || type == Type.TMS) {
			source.setMaxZoom(maxresolution);
		} else {
			source.setMaxZoom(20);
		}
		
		return source;
	}
	
}
