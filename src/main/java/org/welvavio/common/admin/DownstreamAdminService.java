/*
 * Extends AdminService so that a tenant id can be replaced by another id, registered through
 * addIDMapping, before request properties are set up.
 */
package org.welvavio.common.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class DownstreamAdminService extends AdminService {
	
	public Map<String, String> idmap;
	
	public DownstreamAdminService() { }

	public DownstreamAdminService(ComponentMap components) {
		super(components);
	}
	
	public void addIDMapping(String from, String to) {
		// The map is created on the first mapping, so with no mappings idmap stays null.
		if (idmap == null) idmap = new ConcurrentHashMap<String,String>();
		idmap.put(from, to);
	}
	
	public void initRequestProperties(HttpServletRequest request, String tid) {
		// Only one hop is followed: if a maps to b and b to c, tid a becomes b.
		if (tid != null && idmap != null && idmap.containsKey(tid)) tid = idmap.get(tid);
		super.initRequestProperties(request, tid);
	}

}
