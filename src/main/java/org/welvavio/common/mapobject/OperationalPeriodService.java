/*
 * Service for OperationalPeriod objects whose removal detaches every assignment from the period
 * before it is deleted.
 */
package org.welvavio.common.mapobject;

import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.Assignment;
import org.welvavio.common.model.OperationalPeriod;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class OperationalPeriodService extends MapObjectService<OperationalPeriod> {

	public OperationalPeriodService() {
		super(OperationalPeriod.class);
	}
	
	public OperationalPeriodService(ComponentMap components) {
		super(OperationalPeriod.class, components);
	}
	
	@Override
	public void unlink(OperationalPeriod period) {
		if (period.getAssignments() != null) {
			// Iterating a copy keeps the loop independent of any change removeAssignment makes to
			// the period's own collection.
			Set<Assignment> asns = new HashSet<Assignment>(period.getAssignments());
			for (Assignment assignment : asns) {
				period.removeAssignment(assignment);
			}
		}
	}

}
