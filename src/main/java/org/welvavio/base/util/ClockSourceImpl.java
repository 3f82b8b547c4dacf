/*
 * Spring component that answers ClockSource with the system clock.
 */
package org.welvavio.base.util;

import org.springframework.stereotype.Component;

@Component
public class ClockSourceImpl implements ClockSource {
	
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
