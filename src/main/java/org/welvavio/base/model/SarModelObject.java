package org.welvavio.base.model;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.welvavio.common.request.RequestProperties;

/**
 * Base of the map objects: a text id and the tenant, the code of the map that owns the object. A new
 * object belongs to the map of the request that builds it.
 */
@MappedSuperclass
public abstract class SarModelObject {

	private String id;
	private String tenant = RequestProperties.getTenant();

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name="tenant")
	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
