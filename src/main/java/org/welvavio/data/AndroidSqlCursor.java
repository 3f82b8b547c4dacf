package org.welvavio.data;

import android.database.Cursor;

/**
 * Wraps an Android Cursor from AndroidSqlDatabase.rawQuery. Columns are read by index.
 */
public class AndroidSqlCursor implements MoeSqlCursor {

    private final Cursor cursor;

    public AndroidSqlCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public String getString(int i) {
        return cursor.getString(i);
    }

    @Override
    public int getInt(int i) {
        return cursor.getInt(i);
    }

    @Override
    public byte[] getBlob(int i) {
        return cursor.getBlob(i);
    }

    @Override
    public void close() {
        cursor.close();
    }
}
