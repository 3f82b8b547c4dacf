/*
 * Reads a stream fully into memory, optionally capped, and closes the stream on every path.
 */
package org.welvavio.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	public static byte[] toByteArray(InputStream is) throws IOException {
		return toByteArray(is, 0);
	}
	
	/**
	 * A limit of zero or less means no cap. Once more than limit bytes are read it returns null,
	 * so with limit 1000 a 1024-byte stream fails on the second read.
	 */
	public static byte[] toByteArray(InputStream is, int limit) throws IOException {
	    int total = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] bytes = new byte[512];
			int len;
		 	while ( (len = is.read(bytes)) != -1 ) {
		 		out.write(bytes, 0, len);
		 		total += len;
		 		if (limit > 0 && total > limit) return null;
		 	}
	        return out.toByteArray();
		} finally {
			try { is.close(); } catch(Exception e) { }
		}
	}

}
