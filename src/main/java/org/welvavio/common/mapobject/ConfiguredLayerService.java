/*
 * Spring component giving ConfiguredLayer objects the plain map-object service; as it is not a geo
 * service, DataManager's dedupe passes it by.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.ConfiguredLayer;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredLayerService extends MapObjectService<ConfiguredLayer> {

	public ConfiguredLayerService() {
		super(ConfiguredLayer.class);
	}

	public ConfiguredLayerService(ComponentMap components) {
		super(ConfiguredLayer.class, components);
	}

}
