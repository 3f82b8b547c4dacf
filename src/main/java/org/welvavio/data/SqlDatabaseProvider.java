/*
 * Opens a database at a file path, either writable and created if needed or read-only.
 */
package org.welvavio.data;

public interface SqlDatabaseProvider {
    SqlDatabase openOrCreateDatabase(String path);
    SqlDatabase openDatabaseReadOnly(String path);
}
