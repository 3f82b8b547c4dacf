/*
 * A clue entity: an optional label and a long description placed at a Waypoint, tied to an
 * assignment through its inherited child link. Its geometry is that Waypoint, created on demand,
 * and its JSON sends the label as "title" beside the description.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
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
 * Model class for a clue: a point found in the field, optionally tied to an assignment.
 */
@Entity
public class Clue extends AssignmentChildObject {
    private String label;
    private String description;
    private Waypoint position;

    @Override
    @Transient
    public GeometryObject getGeometry(boolean autoCreate) {
        // The Waypoint is created only when autoCreate is set; otherwise a clue without a position
        // returns null.
        if(position == null && autoCreate)
            position = new Waypoint();
        return position;
    }

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        // As for FieldWaypoint, "label" overrides "title" when present.
        super.fromJSONProperties(properties);
        this.setLabel(properties.getString("title"));
        if(properties.has("label", false))
            this.setLabel(properties.getString("label"));
        this.setDescription(properties.getString("description"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        // Only "title" is written, so a label read from "label" comes back out under "title".
        properties.put("title", label);
        properties.put("description", description);
        return properties;
    }

    /**
     * Saving and deleting cascade from the clue to its Waypoint, and a missing Waypoint row loads
     * as null.
     */
    @ManyToOne
    @Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @NotFound(action= NotFoundAction.IGNORE)
    public Waypoint getPosition() {
        return position;
    }

    public void setPosition(Waypoint position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Mapped as a large object so descriptions are not held to an ordinary string column length.
     */
    @Lob
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
