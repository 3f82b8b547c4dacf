/*
 * Persisted base class that gives every geometry subclass a generated primary key and a timestamp
 * column, and requires subclasses to implement GeoJSON serialization.
 */
package org.welvavio.base.model;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;
import org.welvavio.base.json.IGeoJSONSerializable;

@MappedSuperclass
public abstract class GeometryObject implements IGeoJSONSerializable {

	private Long pk;
	private Long timestamp;
	
	/**
	 * Keys come from Hibernate's increment strategy, which derives the next value from the current
	 * maximum key.
	 */
	@Id
	@GeneratedValue(generator="generator")
	@GenericGenerator(name="generator", strategy="increment")
	public Long getPk() {
		return pk;
	}
	public void setPk(Long pk) {
		this.pk = pk;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

}
