/*
 * Owns the app's SQLite database file and runs statements against it for the ISQLiteSource
 * interface. SQLiteOpenHelper callbacks create the schema and migrate a version 1 database to
 * version 2. Writes and transactions hold an exclusive write lock while queries share a read lock,
 * so reads through this object can run together but never overlap a write.
 */
package org.welvavio.compatibility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AndroidSQLiteSource extends SQLiteOpenHelper implements ISQLiteSource {

	private static final int DATABASE_VERSION = 2;
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public AndroidSQLiteSource(Context context) {
		super(context, "TOPO", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE if not exists mapobject (type text, id text, map_id text, serialized text, timestamp integer)");
		db.execSQL("CREATE TABLE if not exists accountobject (type text, id text, account_id text, serialized text, partialserialized text, timestamp integer)");
		db.execSQL("CREATE TABLE if not exists genericobject (type text, id text, serialized text)");
		db.execSQL("CREATE TABLE if not exists applocal (id text, value text)");

	}

	/**
	 * A version 1 database lacks the partialserialized column that onCreate now includes, so
	 * upgrading from version 1 adds it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 1) {
			db.execSQL("ALTER TABLE accountobject add column partialserialized text");
		}
	}

	public void execute(String sql, String[] params) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL(sql, params);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Each inner array holds the SQL first and its bind values after it, e.g. {"DELETE FROM
	 * applocal WHERE id=?", "k"} runs with params ["k"]. The transaction is marked successful only
	 * after every statement has run, so an exception makes endTransaction roll all of them back.
	 */
	@Override
	public void executeInTransaction(String[][] sqlWithParamsArray) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			SQLiteDatabase database = getWritableDatabase();
			try {
				database.beginTransaction();
				for (String[] sqlWithParams : sqlWithParamsArray) {
					String sql = sqlWithParams[0];
					String[] params = new String[sqlWithParams.length - 1];
					System.arraycopy(sqlWithParams, 1, params, 0, params.length);
					database.execSQL(sql, params);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} finally {
			lock.unlock();
		}
	}

	public String[][] query(String sql, String[] params) {
		List<String[]> rlist = new ArrayList<String[]>();

		// Null bind values are replaced by empty strings in the caller's own array.
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null)
					params[i] = "";
			}
		}
		Lock lock = readWriteLock.readLock();
		lock.lock();
		try {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = database.rawQuery(sql, params);
			try {
			int fields = cursor.getColumnCount();
			if (cursor.moveToFirst()) {
				do {
					String[] row = new String[fields];
					for (int i = 0; i < fields; i++) {
						row[i] = cursor.getString(i);
					}
					rlist.add(row);
				} while (cursor.moveToNext());
			}
			} finally {
				cursor.close();
			}
		} finally {
			lock.unlock();
		}
		// An empty result gives a zero-length array. Each row holds its column values read as
		// strings.
		return rlist.toArray(new String[rlist.size()][]);
	}
}
