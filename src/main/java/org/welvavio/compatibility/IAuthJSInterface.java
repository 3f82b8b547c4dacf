/*
 * Exposes one accessor returning a secret key string.
 */
package org.welvavio.compatibility;

public interface IAuthJSInterface {
	public String getSecretKey();
}
