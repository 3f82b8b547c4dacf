/*
 * Adapts an Android SQLiteDatabase to the app's database interface, passing statements, queries,
 * inserts and close straight through and wrapping query results in an Android cursor adapter.
 */
package org.welvavio.data;

import android.database.sqlite.SQLiteDatabase;

public class AndroidSqlDatabase implements MoeSqlDatabase {

    private final SQLiteDatabase database;

    public AndroidSqlDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void execSQL(String sql) throws RuntimeException {
        database.execSQL(sql);
    }

    @Override
    public MoeSqlCursor rawQuery(String s, String[] selectionArgs) {
        return new AndroidSqlCursor(database.rawQuery(s, selectionArgs));
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public MoeSqlContentValues createValues() {
        return new AndroidSqlContentValues();
    }

    @Override
    public void insert(String tableName, String nullColumnHack, SqlContentValues values) {
        // The cast means the values must come from this class's createValues; any other
        // SqlContentValues implementation fails with a ClassCastException.
        database.insert(tableName, nullColumnHack, ((AndroidSqlContentValues)values).getValues());
    }

}
