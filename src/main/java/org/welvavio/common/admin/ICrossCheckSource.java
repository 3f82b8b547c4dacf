/*
 * Contract for a source registered with CrossCheckProvider, returning JSON for a key and id.
 */
package org.welvavio.common.admin;

import org.welvavio.compatibility.IJSONObject;

public interface ICrossCheckSource {

	public IJSONObject crosscheck(String key, String id);
	
}
