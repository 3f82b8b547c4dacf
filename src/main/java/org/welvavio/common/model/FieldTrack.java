/*
 * Persists a labelled track or route geometry that belongs to an assignment, and maps its label
 * and way type to and from JSON properties. The Way is saved and deleted along with the track
 * through the cascade on getWay.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.gpx.WayType;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a FieldTrack that extends an AssignmentChildObject
 */
@Entity
public class FieldTrack extends AssignmentChildObject {
    private String label;
    private Way way;

    @Override
    @Transient
    public GeometryObject getGeometry(boolean autoCreate) {
        // Creates the Way only when asked, so callers that need geometry before filling it pass
        // true. With false, a track without a way returns null.
        if(way == null && autoCreate)
            way = new Way();
        return way;
    }

    @Override
    public void fromJSONProperties(IJSONObject properties) {
        super.fromJSONProperties(properties);
        this.setLabel(properties.getString("title"));
        // gpstype is applied only to a Way that already exists, so the geometry has to be set
        // before the properties. Anything other than exactly "ROUTE", including a missing value,
        // becomes TRACK.
        if(way != null)
            way.setGpstype("ROUTE".equals(properties.getString("gpstype")) ? WayType.ROUTE : WayType.TRACK);
        if(properties.has("label", false))
            this.setLabel(properties.getString("label"));
    }

    @Override
    public IJSONObject toJSONProperties() {
        IJSONObject properties = super.toJSONProperties();
        properties.put("title", this.getLabel());
        // gpstype is left out when there is no Way.
        if(way != null)
            properties.put("gpstype", way.getGpstype());
        return properties;
    }

    @ManyToOne
    @Cascade({CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @NotFound(action= NotFoundAction.IGNORE)
    public Way getWay() {
        return way;
    }

    /**
     * @param way new geometry for the fieldtrack object
     */
    public void setWay(Way way) {
        this.way = way;
    }

    @Transient
    public Way getGeometry() {
        return way;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @param label set the label of the object
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
