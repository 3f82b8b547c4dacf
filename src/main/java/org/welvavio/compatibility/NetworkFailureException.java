/*
 * A checked exception carrying a message and the IOException that caused it.
 */
package org.welvavio.compatibility;

import java.io.IOException;

public class NetworkFailureException extends Exception {

	public NetworkFailureException(String message, IOException inner) {
		super(message, inner);
	}
}
