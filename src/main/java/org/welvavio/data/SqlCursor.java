/*
 * Cursor over query rows, moved with moveToFirst and moveToNext and read column by index; close
 * releases it.
 */
package org.welvavio.data;

import java.sql.SQLException;

public interface SqlCursor {

    boolean moveToFirst() throws SQLException;

    boolean moveToNext() throws SQLException;

    String getString(int i) throws SQLException;

    int getInt(int i) throws SQLException;

    byte[] getBlob(int i) throws SQLException;

    void close();
}
