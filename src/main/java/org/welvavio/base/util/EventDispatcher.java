/*
 * Accepts arbitrary event objects for posting; what happens to them is left to implementations.
 */
package org.welvavio.base.util;

public interface EventDispatcher {
	public void postEvent(Object object);
}
