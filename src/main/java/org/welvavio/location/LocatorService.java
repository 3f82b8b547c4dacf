/*
 * Manages Locator objects as an active track service. When the bean is initialized, it publishes
 * two client flags derived from the location properties. It also replaces deduplication so that
 * locators are matched by label prefix and distance.
 */
package org.welvavio.location;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.mapobject.ActiveTrackService;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.MapObject;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LocatorService extends ActiveTrackService<Locator> implements InitializingBean {

	/**
	 * Spring calls this once the bean's properties are set, so the client flags exist from
	 * startup.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	public void init() {
		// location_enabled is true when any of the REST, email, APRS-IS or local APRS settings is
		// "true". Boolean.valueOf treats a missing property, or any text other than "true" in any
		// case, as false.
		RuntimeProperties.getClientProperties().put("location_enabled", Boolean.valueOf(Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.rest.enabled"))
				|| Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.email.enabled"))
				|| Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.is.enabled"))
				|| Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.local.enabled"))));
		// callsign_enabled follows only the local APRS setting.
		RuntimeProperties.getClientProperties().put("callsign_enabled", Boolean.valueOf(RuntimeProperties.getProperty("welvavio.location.aprs.local.enabled")));
	}
	
	public LocatorService() {
		super(Locator.class);
	}
	
	public LocatorService(ComponentMap components) {
		super(Locator.class, components);
	}
	
	/**
	 * Dedupes locators by label prefix and position rather than by title: a locator in check
	 * counts as a duplicate when its label starts a label in against and both lie within 5.0
	 * of each other.
	 */
   @Override
   public int dedupe(ClientState check, ClientState against) {
      // Compares every pair, so the work grows with the number of against locators times the
      // number of check locators.
      List<MapObject> dupes = new ArrayList<MapObject>();
      for(MapObject currobj : against.get("Locator")) {
         for(MapObject dupeobj : check.get("Locator")) {
        	 Locator l = (Locator) currobj;
        	 Locator ll = (Locator) dupeobj;
        	 // If either label is null, the label test is skipped and only position decides. The
        	 // test ignores case: "Team" in check matches "TEAM-9" in against.
        	 if(l.getLabel() != null && ll.getLabel() != null && !l.getLabel().toUpperCase().startsWith(ll.getLabel().toUpperCase())) continue;
        	 if(l.getPosition() == null || ll.getPosition() == null) continue;
        	 if(l.getPosition().distanceFrom(ll.getPosition()) <= 5.0d) {
        		 // Each check locator is recorded once, even when it lies near several locators in
        		 // against, so the returned count equals the number removed.
        		 if(!dupes.contains(dupeobj)) {
        			 dupes.add(ll);
        		 }
        	 }
         }
      }
      // Only check is modified; against stays unchanged.
      check.remove("Locator", dupes);
      return dupes.size();
   }		
}
