/*
 * Caches downloaded tiles in a SQLite table inside a cache folder that a subclass supplies, and
 * opens other tile database files read-only through an inner reader. A read-write lock from the
 * base provider guards the shared database handle: lookups take the read lock, while opening,
 * inserting, clearing and trimming take the write lock. Trimming drops rows older than 30 days,
 * then the oldest rows beyond the tile limit, which the settings store persists. It runs when the
 * cache opens, when the limit changes and whenever the put counter passes 100.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.welvavio.base.Nullable;
import org.welvavio.data.MoeSqlDatabase;
import org.welvavio.data.MoeSqlDatabaseProvider;
import org.welvavio.data.SqlContentValues;
import org.welvavio.data.SqlCursor;
import org.welvavio.data.SqlDatabase;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.BaseLocalTileProvider;

public abstract class MobileLocalTileProvider extends BaseLocalTileProvider {
	/**
	 * Open tile database, or null when it has not been opened or could not be reopened; each
	 * method that uses it returns early on null.
	 */
	private SqlDatabase rolling = null;

	private MoeSqlDatabaseProvider sqlProvider;
	private MobileSettingsProvider.ITileCache settings;

	MobileLocalTileProvider(FileWrapper fileWrapper, MoeSqlDatabaseProvider sqlProvider, MobileSettingsProvider.ITileCache settings, ILogger logger,
							BaseLocalStorageProvider storage) {
		super(fileWrapper, logger, storage);
		this.sqlProvider = sqlProvider;
		this.settings = settings;
	}

	@Override
	public void init() {
		// Loaded before super.init() so the stored limit is in place while the base initialization
		// runs.
		this.maxTileCount = settings.getMaxTileCount();
		super.init();
	}

	protected abstract File getCacheFolder();

	@Override
	public void setMaxTileCount(int maxTileCount) {
		// An unchanged limit skips both the settings write and the trim.
		if (maxTileCount == this.maxTileCount) return;
		this.maxTileCount = maxTileCount;
		this.settings.setMaxTileCount(maxTileCount);
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			if (rolling == null) {
				return;
			}
			trimCacheNoLock();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clearCache() {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			if (rolling == null) {
				return;
			}
			// vacuum rebuilds the file so the space held by the deleted rows is given back.
			rolling.execSQL("delete from tiledata");
			rolling.execSQL("vacuum");
			this.currentTileCount = 0;
		} finally {
			lock.unlock();
		}

	}

	@Override
	protected void initializePersistentCache() {
		File rollingDir = getCacheFolder();
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			if (rolling == null) {
				rollingCache = new File(rollingDir, "rolling.sqlite");
				rolling = sqlProvider.openOrCreateDatabase(rollingCache.getAbsolutePath());
				// Columns are untyped and the url index is not unique, so repeated puts for one
				// url add rows rather than replace them.
				rolling.execSQL("create table if not exists tiledata(timestamp, url, bytes)");
				rolling.execSQL("create index if not exists idx_tiledata_url on tiledata(url)");
			}
			trimCacheNoLock();
		} catch (Exception e) {
			logger.e("Unable to open rolling file log", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	@Deprecated
	public Nullable<byte[]> getFromCache(String url) {
		SqlCursor c = null;
		Nullable<byte[]> result = null;
		Lock lock = readWriteLock.readLock();
		lock.lock();
		try {
			if (rolling == null) {
				return null;
			} else {
				try {
					c = rolling.rawQuery("SELECT bytes from tiledata where url=?", new String[]{url});

					// Only the first matching row is read; query errors are printed and yield
					// null, like a miss.
					if (c.moveToFirst()) {
						result = new Nullable<byte[]>(c.getBlob(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				return result;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	@Deprecated
	public void putInCache(String url, byte[] bytes) {
		Lock lock = readWriteLock.writeLock();
		lock.lock();
		try {
			if (rolling == null) {
				return;
			}
			try {
				SqlContentValues values = rolling.createValues();
				values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
				values.put("url", url);
				values.put("bytes", bytes);
				rolling.insert("tiledata", null, values);
				this.currentTileCount++;
			} catch (Exception e) {
				e.printStackTrace();
				logger.i("Resetting Connection");
				try {
					rolling.close();
				} catch (Exception e0) {
					logger.i("error while closing rolling database (" + e0.getMessage() + ")");
				}
				try {
					rolling = sqlProvider.openOrCreateDatabase(rollingCache.getAbsolutePath());
				} catch (Exception e0) {
					e0.printStackTrace();
					rolling = null;
					return;
				}
			}
			rollingIdx++;
			// Trims once the put counter passes 100, then restarts the counter at zero.
			if (rollingIdx > 100) {
				rollingIdx = 0;
				trimCacheNoLock();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The caller must hold the write lock and have a non-null handle. The 30-day cutoff is
	 * computed in long because 30 * 86400000 = 2592000000 ms would overflow int. With 1200 rows
	 * and a limit of 1000, rows whose url is among the 200 oldest are deleted, and the count is
	 * set to 1000 without recounting.
	 */
	private void trimCacheNoLock() {
		try {
			rolling.execSQL("delete from tiledata where timestamp < " + (System.currentTimeMillis() - 30L * 86400000L));
		} catch (Exception e) {
			e.printStackTrace();
		}
		SqlCursor c = null;
		try {
			c = rolling.rawQuery("select count(*) from tiledata", new String[0]);
			if (c.moveToFirst()) {
				this.currentTileCount = c.getInt(0);
				if (this.currentTileCount > maxTileCount) {
					rolling.execSQL("delete from tiledata where url in (select url from tiledata order by timestamp asc limit " + (this.currentTileCount - maxTileCount) + ")");
					this.currentTileCount = maxTileCount;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads a tile database opened read-only. Each query helper returns the first column of the
	 * first row, or null when there is no database, no row or any exception.
	 */
	class MobileMBTileReader extends MBTileReader {
		private MoeSqlDatabase database;

		MobileMBTileReader(MoeSqlDatabase database) {
			this.database = database;
		}

		@Override
		protected byte[] queryByteArray(String query) {
			if (database == null) {
				return null;
			}
			SqlCursor c = null;
			try {
				c = database.rawQuery(query, new String[0]);
				if (c.moveToFirst()) {
					byte[] result = c.getBlob(0);
					c.close();
					return result;
				}
			} catch (Exception e) {
				// NOP
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return null;
		}


		@Override
		protected Integer queryInt(String query) {
			if (database == null) {
				return null;
			}
			SqlCursor c = null;
			try {
				c = database.rawQuery(query, new String[0]);
				if (c.moveToFirst()) {
					Integer result = c.getInt(0);
					c.close();
					return result;
				}
			} catch (Exception e) {
				// NOP
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return null;
		}

		@Override
		protected String queryString(String query) {
			if (database == null) {
				return null;
			}
			SqlCursor c = null;
			try {
				c = database.rawQuery(query, new String[0]);
				if (c.moveToFirst()) {
					String result = c.getString(0);
					c.close();
					return result;
				}
			} catch (Exception e) {
				// NOP
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return null;
		}

		@Override
		protected String[][] getMetadata() {
			// Collects every name/value row of the metadata table as two-element arrays; on error
			// an empty array is returned.
			List<String[]> result = new ArrayList<String[]>();
			SqlCursor c = null;
			try {
				c = database.rawQuery("select name, value from metadata", new String[0]);
				boolean next = c.moveToFirst();
				while (next) {
					result.add(new String[] {c.getString(0), c.getString(1)});
					next = c.moveToNext();
				}
				c.close();
				return result.toArray(new String[result.size()][2]);
			} catch (RuntimeException | SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return new String[0][];
		}

		@Override
		protected void close() {
			this.database.close();
		}

	}


	@Override
	protected MBTileReader getMBTileReader(String file) {
		// Opens the given file read-only; the cast expects the provider to return a
		// MoeSqlDatabase.
		return new MobileMBTileReader((MoeSqlDatabase) sqlProvider.openDatabaseReadOnly(file));
	}

}
