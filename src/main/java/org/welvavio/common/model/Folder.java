package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a Folder that extends MapObject
 *
 */
@Entity
public class Folder extends MapObject {
    private String label;
    private Boolean visible;

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        // The superclass fields are read first. The label comes from "title", overridden by
        // "label" when present.
        super.fromJSONProperties(properties);
        this.setLabel(properties.getString("title"));
        this.setVisible(properties.getBoolean("visible"));
        if (properties.has("label", false))
            this.setLabel(properties.getString("label"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        properties.put("title", label);
        // An unset visibility is written as true, although the field itself stays null.
        properties.put("visible", visible != null ? visible : true);
        return properties;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @param label updated label of the Folder
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean isVisible() {
        return visible;
    }

    /**
     * @param visible visible status of the folder
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * @param child MapObject to be added to the folder
     */
    public void addChild(GeoMapObject child) {
        child.setFolder(this);
    }

    /**
     * @param child MapObject to be removed from the folder
     */
    public void removeChild(GeoMapObject child) {
        child.setFolder(null);
    }
}
