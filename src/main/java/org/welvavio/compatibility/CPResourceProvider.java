/*
 * Reads named resources from the classpath as a stream, a string or bytes.
 */
package org.welvavio.compatibility;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CPResourceProvider implements ResourceProvider {
	@Override
	public InputStream getStream(String name) {
		// A missing leading slash is added so that names resolve from the classpath root rather
		// than from this class's package; "a/b.txt" becomes "/a/b.txt".
		return getClass().getResourceAsStream((name.startsWith("/") ? "" : "/") + name);
	}

	@Override
	public String getString(String name) {
		InputStream is = getStream(name);
		
		// Any exception while reading returns null, and the stream is closed either way; text uses
		// the platform default charset.
		try { 
			return IOUtils.toString(is);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}


	@Override
	public byte[] getBytes(String name) {
		InputStream is = getStream(name);

		try { 
			return IOUtils.toByteArray(is);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

}
