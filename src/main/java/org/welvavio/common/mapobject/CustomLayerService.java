/*
 * Spring component giving CustomLayer objects the plain map-object service, with no linking or
 * dedupe of its own.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.CustomLayer;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class CustomLayerService extends MapObjectService<CustomLayer> {

	public CustomLayerService() {
		super(CustomLayer.class);
	}

	public CustomLayerService(ComponentMap components) {
		super(CustomLayer.class, components);
	}

}
