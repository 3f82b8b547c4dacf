/*
 * Declares a single no-argument preSave hook for implementing classes.
 */
package org.welvavio.base.model;

public interface IPreSave {

	public void preSave();
	
}
