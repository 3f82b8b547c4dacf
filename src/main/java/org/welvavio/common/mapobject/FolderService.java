/*
 * Spring component giving Folder objects the plain map-object service; not being a geo service,
 * DataManager's dedupe and reference purge pass it by.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.Folder;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FolderService extends MapObjectService<Folder> {

	public FolderService() {
		super(Folder.class);
	}

	public FolderService(ComponentMap components) {
		super(Folder.class, components);
	}

}
