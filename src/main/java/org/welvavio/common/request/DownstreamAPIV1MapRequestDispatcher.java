/*
 * Extends the version-1 map dispatcher so that, after the parent answers a request for changes
 * since a given time, the current tenant is registered with the client provider for an active-map
 * check, skipped when there is no provider or tenant.
 */
package org.welvavio.common.request;

import javax.servlet.http.HttpServletResponse;

import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAPIV1MapRequestDispatcher extends APIV1MapRequestDispatcher {
	@Autowired(required=false)
	IAPIClientProvider clientProvider;
	
	public DownstreamAPIV1MapRequestDispatcher(ComponentMap components) {
		super(components); 
		this.clientProvider = components.get(IAPIClientProvider.class);
	}
	
	public DownstreamAPIV1MapRequestDispatcher() {
		super();
	}
	
	@Override
	public void handleGetSinceRequest(HttpServletResponse response, Long time) {
		super.handleGetSinceRequest(response, time);
		String tenant = RequestProperties.getTenant();
		// The field is read once into a local so the null check and the call use the same
		// reference.
		IAPIClientProvider clientProvider = this.clientProvider;
		if(clientProvider != null && tenant != null) clientProvider.registerActiveMapCheck(tenant);
	}
}
