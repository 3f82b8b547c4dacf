/*
 * Contract for layers that can be turned into a MapSource.
 */
package org.welvavio.base.model;

import org.welvavio.base.mapping.MapSource;

public interface ICustomLayer {
	public MapSource asMapSource();
}
