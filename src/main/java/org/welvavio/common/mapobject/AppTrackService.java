/*
 * Spring component that specializes the active-track service for AppTrack entities, with both a
 * no-argument and a ComponentMap constructor.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.AppTrack;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class AppTrackService extends ActiveTrackService<AppTrack> {

	public AppTrackService() {
		super(AppTrack.class);
	}

	public AppTrackService(ComponentMap components) {
		super(AppTrack.class, components);
	}

}
