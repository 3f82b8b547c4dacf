/*
 * Local tile store organized by map sources and files: tiles are read by name and z, x, y, files
 * can be copied in or deleted, and the store reports its bounds, coverage, tile counts, file size
 * and storage usage. It also keeps a byte cache by key, and its maximum tile count can be set.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.MapSource;

public interface LocalTileProvider {
	public abstract void reset();

	public abstract File getDefaultStoragePath();

	public abstract MapSource getMapSourceForFile(String name);

	byte[] get(String name, int z, int x, int y);

    List<MapSource> getMapSources();

	public abstract double[] getBounds();

	public abstract IJSONObject getCoverage();

	public abstract void clearCache();

	public abstract int getMaxTileCount();

	public abstract int getTileCount();

	public abstract long getFileSize();

	public abstract void setMaxTileCount(int maxTileCount);

	public abstract void deleteFile(String name);

	public abstract void copyNewFile(String name, String mapSourceId) throws IOException;

	public abstract UsageQuota[] getStorageUsage();

	public abstract boolean hasGeoImage(String type);
	
	void putInCache(String key, byte[] image);

	/**
	 * A cache lookup result is wrapped in a Nullable rather than returned as a bare array.
	 */
	Nullable<byte[]> getFromCache(String key);
}
