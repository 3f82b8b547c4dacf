/*
 * A Spring component that discards every timing measurement passed to it.
 */
package org.welvavio.compatibility;

import org.springframework.stereotype.Component;

@Component
public class NOPStatsd implements IStatsd {

	@Override
	public void time(String eventName, long time) {
		// NOP
	}

}
