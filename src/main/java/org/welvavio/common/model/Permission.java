/*
 * Defines numeric access levels and turns each one into display text.
 */
package org.welvavio.common.model;

public class Permission {

	/**
	 * The numbers do not follow declaration order: CREATE is 12 and UPDATE is 16.
	 */
	public static final int NONE = 0;
	public static final int READ = 10;
	public static final int SHARE_LOCATION = 11;
	public static final int UPDATE = 16;
	public static final int CREATE = 12;
	public static final int WRITE = 20;
	public static final int MANAGE = 30;
	public static final int ADMIN = 40;

	/**
	 * Matches exact values only; SHARE_LOCATION (11) and any other number give Unknown access.
	 */
	public static String getAccessText(int permission) {
		if(permission == NONE) {
			return "No access";
		} else if(permission == READ) {
			return "Read-only access";
		} else if(permission == UPDATE) {
			return "Update-only access";
		} else if(permission == CREATE) {
			return "Create access";
		} else if(permission == WRITE) {
			return "Write access";
		} else if(permission == MANAGE) {
			return "Manage access";
		} else if(permission == ADMIN) {
			return "Admin access";
		} else {
			return "Unknown access";
		}
	}

}
