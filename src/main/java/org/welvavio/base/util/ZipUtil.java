/*
 * Unpacks an in-memory zip into a map from each entry's name to its bytes, reading the entries in
 * order. An entry whose name repeats replaces the earlier one, and read errors are rethrown
 * unchecked.
 */
package org.welvavio.base.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

	public static Map<String, byte[]> fromByteArray(byte[] data) {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
		Map<String, byte[]> results = new HashMap<String, byte[]>();
		try {
			ZipEntry entry = zis.getNextEntry();
			while(entry != null) {
				results.put(entry.getName(), IOUtils.toByteArray(zis));
				entry = zis.getNextEntry();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return results;
	}
	
}
