/*
 * Service for GeoRef objects, using the base behaviour with no linking at all.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.GeoRef;
import org.springframework.stereotype.Component;

@Component
public class GeoRefService extends MapObjectService<GeoRef> {

	public GeoRefService() {
		super(GeoRef.class);
	}
}
