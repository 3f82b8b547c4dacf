/*
 * Database handle for statements, parameterised queries and inserts; insert takes row values made
 * by createValues.
 */
package org.welvavio.data;

import java.sql.SQLException;

public interface SqlDatabase {

    void execSQL(String sql) throws RuntimeException;

    SqlCursor rawQuery(String sql, String[] args) throws SQLException;

    void close();

    SqlContentValues createValues();

    void insert(String table, String nullColumnHack, SqlContentValues values);
}
