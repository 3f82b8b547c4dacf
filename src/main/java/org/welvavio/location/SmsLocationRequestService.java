/*
 * Persists SmsLocationRequest map objects. When an object that already has an id is saved, only
 * its id and label are copied into a fresh object, so any other fields sent with an update are
 * dropped before the inherited save.
 */
package org.welvavio.location;

import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.SmsLocationRequest;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class SmsLocationRequestService extends MapObjectService<SmsLocationRequest> {

	public SmsLocationRequestService() {
		super(SmsLocationRequest.class);
	}
	
	public SmsLocationRequestService(ComponentMap components) {
		super(SmsLocationRequest.class, components);
	}
	

	@Override
	public SmsLocationRequest save(SmsLocationRequest obj) {
		// New objects, whose id is null, are saved with all their fields.
		if(obj.getId() != null) {
			SmsLocationRequest ss = new SmsLocationRequest();
			ss.setId(obj.getId());
			ss.setLabel(obj.getLabel());
			obj = ss;
		}
		return super.save(obj);
	}

}
