/*
 * Opens SQLite database files at a path through the Android platform and returns each one wrapped
 * in the app's database type.
 */
package org.welvavio.data;

import android.database.sqlite.SQLiteDatabase;

public class AndroidSqlDatabaseProvider implements MoeSqlDatabaseProvider {

    @Override
    public SqlDatabase openOrCreateDatabase(String location) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(location, null);
        return new AndroidSqlDatabase(database);
    }

    @Override
    public SqlDatabase openDatabaseReadOnly(String location) {
        // This opens the file read-only and, unlike the method above, does not create it when it
        // is missing.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(location, null, SQLiteDatabase.OPEN_READONLY);
        return new AndroidSqlDatabase(database);
    }
}
