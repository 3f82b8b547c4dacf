/*
 * Indexes the .mbtiles files found in the storage folders and serves their tiles and map source
 * descriptions. reset rescans each storage path, one subfolder level deep, and rebuilds static
 * maps from layer name to file paths, from file path to bounds, and from geoimage key to path. get
 * looks a name up in those maps and reads tiles through readers that subclasses open and the
 * callers here close. The maps are static, so every instance shares them, and reset holds
 * indexLock's write lock so that get, hasGeoImage and getMapSources never see a half-built index.
 * init sets up folders and cache and then runs reset.
 */
package org.welvavio.offline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.LayerManager;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseLocalStorageProvider;
import org.welvavio.compatibility.DefaultFileWrapper;
import org.welvavio.compatibility.FileWrapper;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.UsageQuota;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseLocalTileProvider implements LocalTileProvider {
    protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Keeps reset and the layer-map copy in getCoverage apart; reset takes it before indexLock's
     * write lock.
     */
    private static final Object coverageLock = new Object();
    private static final ReadWriteLock indexLock = new ReentrantReadWriteLock();
    protected int rollingIdx = 0;
    protected File rollingCache;
    protected File defaultFolder;
    protected int maxTileCount = Integer.MAX_VALUE;
    protected int currentTileCount;
    /**
     * Layer name to the absolute paths of its .mbtiles files, in scan order; getMBImage tries them
     * in this order and returns the first hit.
     */
    private static Map<String, List<String>> mbfiles = new ConcurrentHashMap<String, List<String>>();

    /**
     * Absolute file path to {south, west, north, east} in degrees, taken from a block file name or
     * from the file's bounds metadata; getMBImage always queries files that have no entry here.
     */
    private static Map<String, double[]> mbbounds = new ConcurrentHashMap<String, double[]>();

    /**
     * Block-file prefix to the layer name read from metadata for an earlier file with that prefix
     * (prefix "naip" excluded). reset does not clear it, so later files with a known prefix skip
     * opening the file.
     */
    private static Map<String, String> fromMBT = new ConcurrentHashMap<String, String>();
    /**
     * Key "geoimage_" plus the second dash-separated part of the file name, to the file's absolute
     * path.
     */
    private static Map<String, String> geoImageFiles = new ConcurrentHashMap<String, String>();

    protected List<File> storageFolders = new ArrayList<File>();
    private final FileWrapper fileWrapper;
    protected final ILogger logger;

    @Autowired
    protected BaseLocalStorageProvider localStorageProvider;

    /**
     * Query handle for one file, from getMBTileReader; each caller here opens one, runs its
     * queries and closes it in a finally block.
     */
    public abstract class MBTileReader {

        protected MBTileReader() {}

        protected abstract void close();

        protected abstract String[][] getMetadata();
        protected abstract byte[] queryByteArray(String query);
        protected abstract String queryString(String query);
        protected abstract Integer queryInt(String query);
    }

    public BaseLocalTileProvider(FileWrapper fileWrapper, ILogger logger, BaseLocalStorageProvider localStorageProvider) {
        // A null fileWrapper becomes a DefaultFileWrapper, which getStorageUsage uses for disk
        // space.
        this.fileWrapper = fileWrapper != null ? fileWrapper : new DefaultFileWrapper();
        this.logger = logger;
        this.localStorageProvider = localStorageProvider;
    }

    /**
     * Swaps in empty maps and refills them by scanning each storage path, keeping fromMBT. Both
     * locks are held for the whole scan, so get and getCoverage wait until it ends, and files gone
     * from disk drop out of the index.
     */
    public void reset() {
        synchronized(coverageLock) {
            indexLock.writeLock().lock();
            try {
            mbfiles = new ConcurrentHashMap<String, List<String>>();
            mbbounds = new ConcurrentHashMap<String, double[]>();
            geoImageFiles = new ConcurrentHashMap<String, String>();

            for (File folder : localStorageProvider.getStoragePaths()) {
                logger.i("Scanning folder " + folder);
            	ingestFolder(folder, 0);
            }
            } finally {
                indexLock.writeLock().unlock();
            }
        }
	}

	public boolean hasGeoImage(String name) {
		indexLock.readLock().lock();
		try {
		   return geoImageFiles.containsKey(name);
		} finally {
			indexLock.readLock().unlock();
		}
	}

    public byte[] get(String name, int z, int x, int y) {
        indexLock.readLock().lock();
        try {
        // A geoimage key wins over a layer of the same name; null means neither map knows the name
        // or no file holds the tile.
        if (geoImageFiles.containsKey(name)) return getGeoImage(name, z, x, y);
        else if (mbfiles.containsKey(name)) return getMBImage(name, z, x, y);
        return null;
        } finally {
            indexLock.readLock().unlock();
        }
    }

	/* Lists each mbtiles file with its size in MB, plus the map source
	* properties of any geoimage files under "sources".
	*/
    public IJSONObject getCoverage() {
    	IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();

        IJSONObject sources = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("sources", sources);

		HashMap<String, List<String>> clone;
    	// Copies the map under coverageLock, which reset holds for its whole scan, so the copy is
    	// a finished index and the file loop below runs without the lock.
    	synchronized(coverageLock) {
        	clone = new HashMap<String, List<String>>(mbfiles);
    	}

		for(String key : clone.keySet()) {
			List<String> list = clone.get(key);
			for(int i=0; i<list.size(); i++) {
				File f = new File(list.get(i));
				if(f.exists()) {
					String filename = f.getName().replace(".mbtiles", "");
					// Whole megabytes by integer division: a 5,500,000-byte file gives
					// 5,500,000/1024 = 5371, then 5371/1024 = 5.
					json.put(filename, f.length()/1024/1024);
					if(f.getName().startsWith("geoimage")) {
                        // Opens the file to read its metadata, so only files named geoimage...
                        // cost this extra read.
                        MapSource source = getMapSourceForFile(f.getAbsolutePath());
                        sources.put(filename, source.toJSONProperties());
					}
				}
			}
		}

        return json;
    }

    /**
     * Builds one MapSource per indexed layer under the read lock; layers with the alias elevation,
     * slope or aspect print a console warning after the lock is released.
     */
    public List<MapSource> getMapSources() {
    	ArrayList<MapSource> mapSources = new ArrayList<MapSource>();
    	boolean old = false;

    	indexLock.readLock().lock();
    	try {
    	for (String layer : mbfiles.keySet()) {
    		MapSource source = getSourceFromMBTiles(layer);
    		if(source != null) {
    			if("elevation".equals(source.getAlias()) || "slope".equals(source.getAlias()) || "aspect".equals(source.getAlias())) old = true;
    			mapSources.add(source);
    		}
    	}
    	} finally {
    		indexLock.readLock().unlock();
    	}

    	if(old) {
	        System.out.println("***\nWARNING: You have elevation data in an old format (separate slope, aspect and elevation files) that will not be supported in future releases.  Please download new elevation data.\n***");
    	}

        return mapSources;
    }

    public long getFileSize() {
        return rollingCache.length();
    }

	public int getTileCount() {
		return currentTileCount;
	}

	public int getMaxTileCount() { return maxTileCount; }

	public File getDefaultStoragePath() {
		return localStorageProvider.getDefaultStoragePath();
	}

	/**
	 * Reports total and used bytes (total minus free) for each storage path. The default path is
	 * relabelled Primary and moved to the front; the others stay Secondary in scan order.
	 */
	public UsageQuota[] getStorageUsage() {
		ArrayList<UsageQuota> usages = new ArrayList<UsageQuota>();

        for (File dataDir : localStorageProvider.getStoragePaths()) {
            long total = fileWrapper.getTotalSpace(dataDir);
            UsageQuota usage = new UsageQuota("Secondary", total, total - fileWrapper.getFreeSpace(dataDir));
            if (dataDir.equals(getDefaultStoragePath())) {
                usage.setLabel("Primary");
                usages.add(0, usage);
            } else {
                usages.add(usage);
            }
        }

        return usages.toArray(new UsageQuota[0]);
    }

    /**
     * Merges each file's bounds into one {south, west, north, east} box by keeping the smallest
     * south and west and the largest north and east; returns null when no file has bounds. E.g.
     * one file {30, -100, 31, -99} returns that same box.
     */
    public double[] getBounds() {
    	if(mbbounds.isEmpty()) return null;
    	double[] bbox = new double[] { 90, 180, -90, -180 };
    	for(String key : mbbounds.keySet()) {
    		double[] bounds = mbbounds.get(key);
    		bbox = new double[] { Math.min(bbox[0], bounds[0]), Math.min(bbox[1], bounds[1]), Math.max(bbox[2], bounds[2]), Math.max(bbox[3], bounds[3])};

    	}
    	if(bbox[0] == 180) return null;
    	return bbox;
    }

	/**
	 * Rejects names with "..", "/" or "\", so the copy stays in the default folder. It copies only
	 * when the source is not already that file, then rescans so the file gets indexed.
	 */
	public void copyNewFile(String fileName, String currentLocation) throws IOException {
		if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
			throw new IllegalArgumentException("invalid fileName");
		}
		File current = new File(currentLocation);
		File destination = new File(getDefaultStoragePath(), fileName);
		if (!destination.equals(current)) {
			if (destination.exists()) destination.delete();
			FileUtils.copyFile(current, destination);
		}

		reset();
	}

	/**
	 * Uses the same name checks as copyNewFile; it does not rescan, so the index keeps the path
	 * until the next reset.
	 */
	public void deleteFile(String fileName) {
		if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
			throw new IllegalArgumentException("invalid fileName");
		}
		File location = new File(getDefaultStoragePath(), fileName);
		if (location.exists()) {
			logger.i("Deleting " + fileName);
			if (!location.delete()) {
				logger.w("Could not delete " + fileName);
			}
		}
	}

    protected void init() {
		// Folders and cache must be ready before reset scans the storage paths.
		initializeStorageFolders();
		initializePersistentCache();

		reset();
	}

	/**
	 * At depth 0, subfolders are scanned; at depth 1, a nested folder goes to ingestFile, which
	 * ignores it unless its name ends in .mbtiles.
	 */
	protected void ingestFolder(File dir, int depth) {
		if(dir.exists() && dir.isDirectory()) {
			String[] files = dir.list();
			// File.list returns null on an I/O error even for an existing directory.
			if (files == null) {
				logger.w("ingestFolder: " + dir.getAbsolutePath() + " exists:" + dir.exists() + " directory:" + dir.isDirectory() + " returns null");
				return;
			}
			for(String file : files) {
				File child = new File(dir, file);
				if(child.isDirectory() && depth < 1) {
					ingestFolder(child, depth+1);
				} else {
					ingestFile(child);
				}
			}
		} else {
			logger.w("ingestFolder: " + dir.getAbsolutePath() + " exists:" + dir.exists() + " directory:" + dir.isDirectory());
		}
	}

	private void ingestFile(File file) {
		// Skip "._" metadata files, even when they end with .mbtiles.
		if (file.getName().startsWith("._")) return;

		if (file.getName().endsWith(".mbtiles")) {
			processMBTilesFile(file);
		}
	}

	private byte[] getGeoImage(String name, int z, int x, int y) {
		if (geoImageFiles.containsKey(name)) {
			// MBTiles counts rows from the south, so the row is flipped: at z=3, y=2 becomes 2^3 -
			// 2 - 1 = 5.
			int i = (int)Math.pow(2, z) - y - 1;

            MBTileReader reader = getMBTileReader(geoImageFiles.get(name));
            try {
                byte[] bytes = reader.queryByteArray("SELECT tile_data from tiles where zoom_level=" + z + " and tile_column=" + x + " and tile_row=" + i);
                if (bytes != null) {
                    return bytes;
                }
            } finally {
                if (reader != null) reader.close();
            }
        }

		return null;

    }

	private byte[] getMBImage(String name, int z, int x, int y) {
		int y1 = (int)Math.pow(2, z) - y - 1;

		// Tries the layer's files in index order, skipping those whose known bounds miss the tile,
		// and returns the first non-null tile.
		for (String file : mbfiles.get(name)) {

			boolean fetch = true;
			if (mbbounds.containsKey(file)) {
				double[] fileBounds = mbbounds.get(file);
				double[] tileBounds = WebMercator.TileLatLngBounds(x, y1, z);
				// The tests are strict, so a tile that only touches a file's edge is skipped.
				if (tileBounds[2] > fileBounds[0] && tileBounds[3] > fileBounds[1] && tileBounds[0] < fileBounds[2] && tileBounds[1] < fileBounds[3]) {
					fetch = true;
				} else {
					fetch = false;
				}
			}
			if (fetch) {
	            MBTileReader reader = getMBTileReader(file);
	            try {
	                byte[] bytes = reader.queryByteArray("SELECT tile_data from tiles where zoom_level=" + z + " and tile_column=" + x + " and tile_row=" + y1);
	                if (bytes != null) {
	                    return bytes;
	                }
	            } finally {
	                if (reader != null) reader.close();
	            }
	        }
		}

		return null;
	}


    private void processMBTilesFile(File file) {
		String name = file.getName().replaceFirst(".mbtiles","");
		String[] parts = name.split("-");
		// A file named geoimage-abc.mbtiles is registered as geoimage_abc and is still indexed as
		// a layer below.
		if("geoimage".equals(parts[0])) {
			geoImageFiles.put("geoimage_" + parts[1], file.getAbsolutePath());
		}
		String filePrefix = null;
		// Block names have 3 to 5 dash-separated parts: latitude, longitude and, with 4 or more
		// parts, a trailing sub-block. Any parse failure falls through to the metadata path. E.g.
		// p-35-106-12 gives lat 35 (positive unless prefixed s), lng -106 (negative unless
		// prefixed e) and sub-block 12.
		if(parts.length >= 3 && parts.length <= 5) {
			try {
				Integer subblock = null;
				if(parts.length >= 4) subblock = Integer.parseInt(parts[parts.length-1]);
				boolean latPositive = true;
				boolean lngPositive = false;
				String baseLngStr = parts[parts.length - (parts.length == 3 ? 1 : 2)];
				String baseLatStr = parts[parts.length - (parts.length == 3 ? 2 : 3)];
				if(baseLngStr.charAt(0) == 'e') {
					lngPositive = true;
					baseLngStr = baseLngStr.substring(1);
				}
				if(baseLatStr.charAt(0) == 's') {
					latPositive = false;
					baseLatStr = baseLatStr.substring(1);
				}
				int baselng = Integer.parseInt(baseLngStr);
				int baselat = Integer.parseInt(baseLatStr);
				filePrefix = parts[0];
				// Only a prefix already learned from metadata lets the file join that layer
				// without being opened. Otherwise filePrefix stays set, and the metadata path
				// records it.
				name = fromMBT.get(filePrefix);
				if(name != null) {
					mbfiles.get(name).add(file.getAbsolutePath());
					int sublat = 0;
					int sublng = 0;
					if(subblock != null) {
						// The sub-block's first digit steps latitude and its second steps
						// longitude, a quarter degree each. For p-35-106-12: lat 35.25..35.5, lng
						// -106.5..-106.75, stored as {35.25, -106.75, 35.5, -106.5}.
						sublat = Integer.parseInt(parts[parts.length-1].substring(0, 1));
						sublng = Integer.parseInt(parts[parts.length-1].substring(1, 2));
					}
					double lat1 = (latPositive ? 1 : -1)*(baselat + sublat*0.25);
					// Without a sub-block the file spans one whole degree, e.g. p-s10-e20 gives
					// {-11, 20, -10, 21}.
					double lat2 = (latPositive ? 1 : -1)*(baselat + (subblock != null ? (sublat + 1)*0.25 : 1.0));
					double lng1 = (lngPositive ? 1 : -1)*(baselng + sublng*0.25);
					double lng2 = (lngPositive ? 1 : -1)*(baselng + (subblock != null ? (sublng + 1)*0.25 : 1.0));
					mbbounds.put(file.getAbsolutePath(), new double[] { Math.min(lat1, lat2), Math.min(lng1, lng2),
							Math.max(lat1, lat2), Math.max(lng1, lng2) });
					return;
				}
			} catch(Exception e) {
				// Not a block file name; fall back to reading the file's metadata
			}
		}

		// The layer name comes from metadata "group", else from "name", else from the file name
		// with underscores turned into dashes.
		MBTileReader connection = null;
		try {
            connection = getMBTileReader(file.getAbsolutePath());

			String tmp = connection.queryString("select value from metadata where name='group'");
			if(tmp != null) name = tmp;
			else {
				tmp = connection.queryString("select value from metadata where name='name'");
				if(tmp != null) {
					name = tmp;
					// Underscores become dashes unless the part before the first one names a
					// configured source.
					if(name.contains("_") && LayerManager.getSourceFromProperties(name.split("_")[0]) == null) {
    					name = name.replaceAll("_", "-");
    				}
				}
			}

			tmp = connection.queryString("select value from metadata where name='bounds'");
			if(tmp != null) {
				String[] parts2 = tmp.split(",");
				// MBTiles bounds are west,south,east,north; they are reordered to {south, west,
				// north, east} to match the block-name bounds.
				mbbounds.put(file.getAbsolutePath(), new double[] { Double.parseDouble(parts2[1]), Double.parseDouble(parts2[0]), Double.parseDouble(parts2[3]), Double.parseDouble(parts2[2])});
			}

			if(name != null && !"naip".equals(filePrefix) && filePrefix != null) fromMBT.put(filePrefix, name);
			if(name == null || name.length() == 0) {
				name = file.getName().replaceFirst(".mbtiles","").replaceAll("_", "-");
			}
			if(!mbfiles.containsKey(name)) {
				mbfiles.put(name, new ArrayList<String>());
			}
			mbfiles.get(name).add(file.getAbsolutePath());
		} catch(Exception e) {
			// A failure before the add leaves the file out of mbfiles, though bounds stored
			// earlier remain.
			logger.w("Unable to read SQLite file " + file.getAbsolutePath() + "(" + e.getMessage() + ")");
		} finally {
			if (connection != null) connection.close();
		}
	}

    private MapSource getSourceFromMBTiles(String layer) {
    	MapSource source;

    	// indexOf > 0 means a leading underscore does not split the name.
    	source = LayerManager.getSourceFromProperties(layer.indexOf("_") > 0 ? layer.substring(0, layer.indexOf("_")) : layer);
    	if(source != null) {
    		source.setAlias(layer);
    		return source;
    	}

    	List<String> files = mbfiles.get(layer);

    	source = new MapSource();
		// Starting at Integer.MAX_VALUE lets each file lower minimum zoom and maximum resolution.
		source.setMinZoom(Integer.MAX_VALUE);
		source.setMaxResolution((float) Integer.MAX_VALUE);
    	for(String file : files) {
    		source = getMapSourceForFile(file, source);
    	}

    	// Still MAX_VALUE means no file had tiles, so both become 0.
    	if(source.getMinZoom() == Integer.MAX_VALUE) {
    		source.setMinZoom(0);
    		source.setMaxResolution(0);
    	}

		// Minimum zoom is raised to at least 1.
		source.setMinZoom(Math.max(1, source.getMinZoom()));

		// Tiles for this source are served under /tile/<layer>/.
		source.setTemplate("/tile/" + layer + "/{Z}/{X}/{Y}.png");
		source.setAlias(layer);
		if(source.getName() == null || source.getName().length() == 0) {
			source.setName(source.getAlias());
		}
		source.setOpacity(100);
		source.setType(MapSource.Type.TILE);

		return source;
    }

    public MapSource getMapSourceForFile(String file) {
		MapSource source = new MapSource();
		return getMapSourceForFile(file, source);
    }

    /**
     * Fills the given source, so several files of one layer can add to the same object.
     */
    private MapSource getMapSourceForFile(String file, MapSource source) {
		MBTileReader connection = null;
		try {
            connection = getMBTileReader(file);

			String[][] metadata = connection.getMetadata();
			for(String[] kvp : metadata) {
				if("type".equals(kvp[0])) {
					source.setAlphaOverlay("overlay".equals(kvp[1]));
				}
				if("description".equals(kvp[0])) {
					source.setDescription(kvp[1]);
				}
				if("name".equals(kvp[0])) {
					source.setName(kvp[1]);
				}
			}

			Integer maxy = connection.queryInt("select max(tile_row) from tiles");
			// An empty tiles table gives null; 0 then skips the bbox step below.
			if(maxy == null) maxy = 0;

			Integer minz = connection.queryInt("select min(zoom_level) from tiles");
			if(minz != null) {
				Integer maxz = connection.queryInt("select max(zoom_level) from tiles");
				float north = (float) WebMercator.TileLatLngBounds(0, maxy, maxz)[2];
				// Past 54 degrees north or south, one extra zoom level sets the resolution: maxz
				// 14 at north 60 uses Resolution(15).
				int zoom = maxz + ((north > 54 || north < -54) ? 1 : 0);

				source.setMinZoom(Math.min(source.getMinZoom(), minz));
				source.setMaxResolution((float) Math.min(source.getMaxResolution(), WebMercator.Resolution(zoom)));

				if(maxy != 0) {
					Integer maxx = connection.queryInt("select max(tile_column) from tiles");
					if(maxx != null) {
						// maxx and maxy come from all zoom levels, while minx and miny come from
						// maxz only; all four are converted at maxz.
						Integer miny = connection.queryInt("select min(tile_row) from tiles where zoom_level=" + maxz);
						Integer minx = connection.queryInt("select min(tile_column) from tiles where zoom_level=" + maxz);
						double[] minbounds = WebMercator.TileLatLngBounds(minx, miny, maxz);
						double[] maxbounds = WebMercator.TileLatLngBounds(maxx, maxy, maxz);
						source.setBbox(new double[] { minbounds[1], minbounds[0], maxbounds[3], maxbounds[2] });
					}
				}
			}

		} catch(Exception e) {
			// Errors are logged, and the source is returned as filled so far.
			logger.e("Failed to get MapSource from " + file, e);
		} finally {
			if (connection != null) connection.close();
		}
		return source;
	}

    protected abstract void initializeStorageFolders();

    protected abstract void initializePersistentCache();

    /**
     * Opens a reader for an absolute file path; every caller here closes it after use.
     */
    protected abstract MBTileReader getMBTileReader(String file);
}
