/*
 * Declares lookup of named resources as a stream, a string or bytes.
 */
package org.welvavio.compatibility;

import java.io.InputStream;

public interface ResourceProvider {
	InputStream getStream(String name);

	String getString(String name);

	byte[] getBytes(String name);
}
