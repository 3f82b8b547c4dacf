package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * Model class for a collaborative map access code that can be converted to GeoJSON.
 */
@Entity
public class CollaborativeMapAccessCode implements IGeoJSONSerializable {

    /**
     * Each code belongs to one map. The code doubles as the GeoJSON feature id, so it should be
     * unique.
     */
    private String code;
    private CollaborativeMap map;
    private String password;
    private Long pk;
    private Integer type;

    /**
     * Hibernate's "increment" strategy assigns keys by counting up from the highest existing key.
     */
    @GeneratedValue(generator="generator")
    @GenericGenerator(name="generator", strategy="increment")
    @Id
    public Long getPk() {
        return pk;
    }

    /**
     * @param pk primary key for the object
     */
    public void setPk(Long pk) {
        this.pk = pk;
    }

    public Integer getType() {
        return type;
    }

    /**
     * @param type access type
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code unique identifier for the code
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @param password password to be set for the code
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * With NotFoundAction.IGNORE, a row whose map no longer exists loads with a null map instead
     * of throwing.
     */
    @ManyToOne
    @NotFound(action= NotFoundAction.IGNORE)
    public CollaborativeMap getMap() {
        return map;
    }

    /**
     * @param map Set the map that this code belongs to.
     */
    public void setMap(CollaborativeMap map) {
        this.map = map;
    }

    @Override
    public IJSONObject toGeoJSON() {
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("type", "Feature");
        json.put("id", this.getCode());
        properties.put("type", this.getType());
        properties.put("password", this.getPassword());
        json.put("properties", properties);
        return json;
    }

    @Override
    public void fromGeoJSON(IJSONObject properties) {
        throw new UnsupportedOperationException();
    }
}
