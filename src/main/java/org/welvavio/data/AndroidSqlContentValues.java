/*
 * Android implementation of the column values for one row insert; each put goes straight into a
 * platform ContentValues, which the database wrapper reads back through getValues.
 */
package org.welvavio.data;

import android.content.ContentValues;

public class AndroidSqlContentValues implements MoeSqlContentValues {

    ContentValues inner = new ContentValues();

    @Override
    public void put(String columnName, Long value) {
        inner.put(columnName, value);
    }

    @Override
    public void put(String columnName, String value) {
        inner.put(columnName, value);
    }

    @Override
    public void put(String columnName, byte[] value) {
        inner.put(columnName, value);
    }

    ContentValues getValues() {
        return inner;
    }
}
