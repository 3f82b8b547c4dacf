/*
 * Read access to a code, a title and an update time.
 */
package org.welvavio.common.model;

public interface NamedAccountObject {
	
	public String getCode();
	
	public String getTitle();
	
	public Long getUpdated();

}
