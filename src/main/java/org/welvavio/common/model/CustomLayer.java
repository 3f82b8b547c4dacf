/*
 * Persists a user-defined map layer with its type, template and max zoom, and converts it both to
 * JSON properties and to a MapSource. Reading JSON fills the fields, and asMapSource builds a new
 * MapSource from those fields on every call.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.model.ICustomLayer;
import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a custom layer
 */
@Entity
public class CustomLayer extends MapObject implements ICustomLayer {

    private String name;
    /**
     * Defaults to TILE, so toJSONProperties can call toString on a layer that was never filled
     * from JSON.
     */
    private MapSource.Type type = MapSource.Type.TILE;
    private String template;
    private Integer maxzoom;
    private boolean alphaOverlay;

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        super.fromJSONProperties(properties);
        this.setName(properties.getString("title"));
        // Enum.valueOf throws if "type" is missing or is not the exact name of a MapSource.Type
        // constant.
        this.setType(MapSource.Type.valueOf(properties.getString("type")));
        this.setTemplate(properties.getString("template"));
        // A "maxzoom" key takes priority, otherwise "maxresolution" is read, and both reads pass
        // 18 as the fallback.
        if (properties.has("maxzoom", true))
            this.setMaxZoom(properties.getInteger("maxzoom", 18));
        else
            this.setMaxZoom(properties.getInteger("maxresolution", 18));

        if (properties.has("name", false))
            this.setName(properties.getString("name"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        properties.put("title", name);
        properties.put("type", type.toString());
        properties.put("template", template);
        // alphaOverlay is neither written here nor read above, so it does not travel through JSON.
        properties.put("maxzoom", maxzoom);
        return properties;
    }

    public String getName() {
        return name;
    }
    /**
     * @param name name of the layer
     */
    public void setName(String name) {
        this.name = name;
    }

    public MapSource.Type getType() {
        return type;
    }

    /**
     * @param type set type of the custom layer
     */
    public void setType(MapSource.Type type) {
        this.type = type;
    }

    @Lob
    public String getTemplate() {
        return template;
    }

    /**
     * @param template template for the custom layer
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    public Integer getMaxZoom() {
        return maxzoom;
    }

    /**
     * @param maxzoom maximum zoom level for the layer
     */
    public void setMaxZoom(Integer maxzoom) {
        this.maxzoom = maxzoom;
    }

    public boolean isAlphaOverlay() {
        return alphaOverlay;
    }

    /**
     * @param alphaOverlay set/unset the layer as an alpha overlay
     */
    public void setAlphaOverlay(boolean alphaOverlay) {
        this.alphaOverlay = alphaOverlay;
    }

    @Override
    @Transient
    public MapSource asMapSource() {
        MapSource source = new MapSource();
        // Every custom layer source gets the same alias, "cl".
        source.setAlias("cl");
        source.setType(this.getType());
        source.setTemplate(this.getTemplate());
        // Only TILE and TMS sources carry the layer's own max zoom, and every other type is fixed
        // at 20. For example, a non-tile layer stored with maxzoom 15 still yields 20.
        if (this.getType() == MapSource.Type.TILE || this.getType() == MapSource.Type.TMS)
            source.setMaxZoom(this.getMaxZoom());
        else
            source.setMaxZoom(20);
        source.setDynamic(true);
        return source;
    }
}
