/*
 * A map object naming a linked image or document: beside the inherited properties, its name
 * travels in JSON as "title" and its url as "url", read and written symmetrically.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a geo-reference: a named link to an image or document placed on the map.
 */
@Entity
public class GeoRef extends MapObject {
    private String name;
    private String url;

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        super.fromJSONProperties(properties);
        // The name is read from "title", the key the other objects use for their labels.
        this.setName(properties.getString("title"));
        this.setUrl(properties.getString("url"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        properties.put("title", name);
        properties.put("url", url);
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
