/*
 * Persists a named layer with an alias and maps it to and from a JSON properties object, on top of
 * the fields that MapObject handles.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a configured layer
 */
@Entity
public class ConfiguredLayer extends MapObject {
    private String name;
    private String alias;

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        super.fromJSONProperties(properties);
        // The name is read from "title" first, and a "name" key replaces it below when that key is
        // present.
        this.setName(properties.getString("title"));
        this.setAlias(properties.getString("alias"));
        if (properties.has("name", false))
            this.setName(properties.getString("name"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        // The name is written back only under "title", so a "name" that was read in does not come
        // back out under that key.
        properties.put("title", name);
        properties.put("alias", alias);
        return properties;
    }

    public String getName() {
        return name;
    }

    /**
     * @param name name of the configured layer
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * @param alias alias of the map layer
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
