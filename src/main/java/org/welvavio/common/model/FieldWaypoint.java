/*
 * Persists a labelled waypoint that belongs to an assignment and maps its label to and from JSON
 * properties. The Waypoint position is saved and deleted along with it through the cascade on
 * getPosition.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Waypoint;
import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a fieldwaypoint
 */
@Entity
public class FieldWaypoint extends AssignmentChildObject {
    private String label;
    private Waypoint position;

    @Override
    @Transient
    public GeometryObject getGeometry(boolean autoCreate) {
        // Builds an empty Waypoint only when autoCreate is true, so the geometry can be filled in
        // place. Otherwise a missing position returns null.
        if(position == null && autoCreate)
            position = new Waypoint();
        return position;
    }

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        super.fromJSONProperties(properties);
        // The label comes from "title" first, and a "label" key replaces it when that key is
        // present.
        this.setLabel(properties.getString("title"));
        if(properties.has("label", false))
            this.setLabel(properties.getString("label"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        // The label is written only under "title", and no position data is added to the properties
        // here.
        properties.put("title", label);
        return properties;
    }

    @ManyToOne
    @Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @NotFound(action= NotFoundAction.IGNORE)
    public Waypoint getPosition() {
        return position;
    }

    /**
     * @param position setter for the geometry of the waypoint
     */
    public void setPosition(Waypoint position) {
        this.position = position;
    }

    @Transient
    public Waypoint getGeometry() {
        return position;
    }

    public String getLabel() {
        return label;
    }


    /**
     * @param label setter for the label of the waypoint
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
