/*
 * Service for MapGeoImage objects whose only extra step on persist fills in the backend image
 * reference from its stored id.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.BackendGeoImage;
import org.welvavio.common.model.MapGeoImage;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class MapGeoImageService extends MapObjectService<MapGeoImage> {
	
	public MapGeoImageService() {
		super(MapGeoImage.class);
	}
	
	public MapGeoImageService(ComponentMap components) {
		super(MapGeoImage.class, components);
	}

	@Override
	public void link(MapGeoImage obj) {
		// Only loads when the image is not already attached, so a null id leaves it unset.
		if (obj.getBackendImage() == null && obj.getBackendImageId() != null) {
			obj.setBackendImage(dao.getGenericObject(BackendGeoImage.class, obj.getBackendImageId()));
		}
	}

}
