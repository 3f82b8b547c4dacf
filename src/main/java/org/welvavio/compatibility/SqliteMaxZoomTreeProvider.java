/*
 * Answers maximum-zoom lookups for a tile from trees stored in a SQLite file, one file per project
 * and map type. The provider loads each file at most once under the zoomTreeMap monitor and caches
 * the result. Each loaded file keeps a root quadtree for zooms below a single base zoom, and loads
 * subtrees rooted at the base zoom lazily. Loaded subtrees live in a cache bounded by a configured
 * byte budget, with least-recently-used eviction. Per-subtree lock objects keep a subtree from
 * being read twice at once, and the lru monitor guards size, treeMap and lru together.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.base.mapping.BaseMaxZoomTreeProvider;
import org.welvavio.base.mapping.MaxZoomTreeParseException;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.QuadTree;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.data.SqlCursor;
import org.welvavio.data.SqlDatabase;
import org.welvavio.data.SqlDatabaseProvider;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqliteMaxZoomTreeProvider extends BaseMaxZoomTreeProvider implements InitializingBean {
	private static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    /**
     * Holds the loaded tree for each project and map type; entries are only ever added.
     */
    private Map<Pair<String,String>, SqliteMaxZoomTree> zoomTreeMap = new ConcurrentHashMap<Pair<String,String>, SqliteMaxZoomTree>();

    @Autowired
    private SqlDatabaseProvider sqlDatabaseProvider;

    public SqliteMaxZoomTreeProvider() {
    }

    public SqliteMaxZoomTreeProvider(ComponentMap map, SqlDatabaseProvider sqlDatabaseProvider) {
        super(map);
        this.sqlDatabaseProvider = sqlDatabaseProvider;
    }

	@Override
	public int getMaxZoom(String project, String mapType, int z, int x, int y)
			throws MaxZoomTreeParseException {
		SqliteMaxZoomTree zoomTree = getTree(project, mapType);
		// A null tree means every load attempt failed.
		if(zoomTree == null) throw new MaxZoomTreeParseException("Unable to retrieve zoom tree");
		return zoomTree.getMaxZoom(z, x, y);
	}

    private SqliteMaxZoomTree getTree(String project, String mapType) {
    	int downloadAttempt = 0;
        Pair<String,String> zoomTreeKey = new Pair<String, String>(project, mapType);

		// The unsynchronized check skips locking once a tree is cached; at most
		// MAX_DOWNLOAD_ATTEMPTS loads are tried.
		while(zoomTreeMap.get(zoomTreeKey) == null && downloadAttempt < MAX_DOWNLOAD_ATTEMPTS) {
			synchronized (zoomTreeMap) {
				SqliteMaxZoomTree sqliteMaxZoomTree = zoomTreeMap.get(zoomTreeKey);
				// check again to see if another thread was downloading while we were waiting for a mutex
				if(sqliteMaxZoomTree != null) return sqliteMaxZoomTree;
				// The boolean argument is false on the first attempt and true on every retry.
				String filepath = this.getZoomTreePath(project, mapType, downloadAttempt > 0);
				if (filepath != null) {
					try {
						sqliteMaxZoomTree = new SqliteMaxZoomTree(sqlDatabaseProvider, filepath);
						zoomTreeMap.put(zoomTreeKey, sqliteMaxZoomTree);
					} catch (MaxZoomTreeParseException e) {
						e.printStackTrace();
					}
				}
				// The counter advances even when the path is null or parsing failed, so a lasting
				// failure ends after three passes.
				downloadAttempt++;
			}
		}
		// Returns null when no attempt produced a tree.
		return zoomTreeMap.containsKey(zoomTreeKey) ? zoomTreeMap.get(zoomTreeKey) : null;
	}

    private class SqliteMaxZoomTree {
        public static final String FORMAT = "sqlite";
        /**
         * The configured size is in kilobytes; shifting left by 10 converts it to bytes, e.g. 512
         * becomes 524288.
         */
        private final int MAX_SIZE_BYTES = Integer.parseInt(RuntimeProperties.getProperty("welvavio.map.zoomtree.cacheKB")) << 10;

        /**
         * Stays -1 until getBaseZoom finds the single nonzero zoom in the trees table.
         */
        private int baseZoom = -1;
        private File treesDb;
        private SqlDatabaseProvider sqlProvider;

        private Map<Pair<Integer, Integer>, Object> lockMap;
        private Map<Pair<Integer, Integer>, QuadTree> treeMap;
        private LinkedList<Pair<Integer,Integer>> lru;
        private QuadTree root;
        private int size;

        public SqliteMaxZoomTree(SqlDatabaseProvider sqlProvider, String filepath) throws MaxZoomTreeParseException {
            this.treesDb = new File(filepath);
            this.sqlProvider = sqlProvider;

            this.lockMap = new ConcurrentHashMap<Pair<Integer, Integer>, Object>();
            this.treeMap = new ConcurrentHashMap<Pair<Integer, Integer>, QuadTree>();
            this.lru = new LinkedList<Pair<Integer,Integer>>();
            getBaseZoom();
            this.root = readTree(0, 0, 0);
            // The budget total starts with the root's size, even though getTreeSize counts the
            // root as zero and the root is never evicted.
            this.size = root.getSize();
        }

        public String getFormat() {
            return FORMAT;
        }

        private SqlDatabase openTreesDB() {
            return sqlProvider.openDatabaseReadOnly(treesDb.getAbsolutePath());
        }

        /**
         * Zoom 0 holds the root. Exactly one other distinct zoom must exist; a second one, or
         * none, raises MaxZoomTreeParseException.
         */
        private void getBaseZoom() throws MaxZoomTreeParseException {
            SqlDatabase trees = openTreesDB();
            SqlCursor rs = null;
            try {
                rs = trees.rawQuery("SELECT distinct(z) from trees", null);
                while(rs.moveToNext()) {
                    int zoom = rs.getInt(0);
                    if(zoom != 0) {
                        if(baseZoom < 0) {
                            baseZoom = zoom;
                        } else {
                            throw new MaxZoomTreeParseException("Got conflicting base zooms " + baseZoom + " and " + zoom);
                        }
                    }
                }
                if(baseZoom < 0) throw new MaxZoomTreeParseException("Unable to determine base zoom");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if(rs != null) rs.close();
                trees.close();
            }
        }

        /**
         * Reads the JSON in tree_data for one (z, x, y) row and parses it against baseZoom, so
         * baseZoom must be set first. A missing row, a parse error and a SQLException all end in
         * MaxZoomTreeParseException.
         */
        private QuadTree readTree(int z, int x, int y) throws MaxZoomTreeParseException {
            SqlDatabase trees = openTreesDB();
            SqlCursor rs = null;
            try {
                rs = trees.rawQuery("SELECT tree_data from trees where z=" + z + " and x=" + x + " and y=" + y, null);
                if(!rs.moveToFirst()) throw new MaxZoomTreeParseException("Unable to parse tree rooted at " + z + ", " + x + ", " + y);
                String rootJson = rs.getString(0);
                QuadTree tree = null;
                try {
                    tree = QuadTree.fromJson(new StringReader(rootJson), baseZoom);
                } catch (IOException e) {
                    throw new MaxZoomTreeParseException("Unable to parse tree rooted at " + z + ", " + x + ", " + y);
                }
                return tree;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if(rs != null) rs.close();
                trees.close();
            }
            // Reached only after a SQLException was caught and printed.
            throw new MaxZoomTreeParseException("Unable to parse tree rooted at " + z + ", " + x + ", " + y);
        }

        /**
         * Returns -1 when the subtree could not be loaded.
         */
        public int getMaxZoom(int z, int x, int y) {
            QuadTree t = getTree(z, x, y);
            if(t == null) return -1;
            if(t != root) {
                z = z - baseZoom;
                // Subtree coordinates are local. For example, with baseZoom 8 and a request at z
                // 10, x 1029, z becomes 2 and x becomes 1029 % 4 = 1, giving the lookup t.get(8,
                // 10, 1, ...).
                return t.get(baseZoom, baseZoom + z, (x % (1<<z)), (y % (1<<z)));
            }
            return t.get(z, x, y);
        }

        private QuadTree getTree(int z, int x, int y) {
            if(z < baseZoom) {
                // Zooms below the base zoom are covered by the root alone.
                return root;
            }
            // Shifting by the zoom difference gives the base-zoom tile that contains the request;
            // for example, z 10, x 1029 and baseZoom 8 give 1029 >> 2 = 257.
            int xx = x >> (z - baseZoom);
            int yy = y >> (z - baseZoom);
            Pair<Integer, Integer> p = new Pair<Integer, Integer>(xx, yy);
            Object obj;
            // The lockMap monitor only hands out one lock object per base-zoom tile. Loading then
            // locks that object, so different tiles can load in parallel.
            synchronized(lockMap) {
                obj = lockMap.get(p);
                if(obj == null) {
                    obj = new Object();
                    lockMap.put(p, obj);
                }
            }
            synchronized (obj) {
                QuadTree t = treeMap.get(p);
                if (t != null) {
                    return updateTree(p, t, z, x, y);
                }
                int dep = root.get(z, x, y);
                // When the root reports PRESENT for the tile, the subtree rooted at (baseZoom, xx,
                // yy) is read from the database. Otherwise the root itself is cached under this
                // key.
                if (dep == QuadTree.PRESENT) {
                    try {
                        return addTree(p, baseZoom, xx, yy);
                    } catch (MaxZoomTreeParseException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return addTree(p, root, z, x, y);
            }
        }

        /**
         * Moves p to the front of the LRU list. If p was evicted after t was read, it returns t
         * without reinserting it.
         */
        public QuadTree updateTree(Pair<Integer, Integer> p, QuadTree t, int z, int x, int y) {
            synchronized(lru) {
                // p may have been evicted after t was read; t is still valid to return.
                if (!treeMap.containsKey(p)) return t;
                if (lru.getFirst() != p) {
                    lru.remove(p);
                    lru.addFirst(p);
                }
                return t;
            }
        }

        /**
         * Checks the cache again before reading, then caches the tree it read.
         */
        public QuadTree addTree(Pair<Integer, Integer> p, int z, int x, int y) throws MaxZoomTreeParseException {
            QuadTree t = treeMap.get(p);
            if(t != null) {
                return updateTree(p, t, z, x, y);
            }
            t = readTree(z, x, y);
            return addTree(p, t, z, x, y);
        }

        public QuadTree addTree(Pair<Integer, Integer> p, QuadTree t, int z, int x, int y) {
            // The size is measured outside the lru lock; if another thread cached p in the
            // meantime, the tree is returned without being counted.
            int newsize = getTreeSize(t);
            synchronized (lru) {
                if(treeMap.containsKey(p)) return t;
                size += newsize;
                treeMap.put(p, t);
                lru.addFirst(p);
                // Entries that alias the root have size 0, so they never trigger eviction.
                if(newsize <= 0) {
                    return t;
                }
                while(lru.isEmpty() == false) {
                    Pair<Integer, Integer> q = lru.getLast();
                    // The new tree's own size is left out of this test. With a budget of 1000, a
                    // prior total of 900 and a new tree of 300, the total reaches 1200 but 900 <=
                    // 1000, so nothing is evicted.
                    if(size-newsize <= MAX_SIZE_BYTES) return t;
                    // Evicts from the tail, the least recently used entry, subtracting its counted
                    // size until the total without the new tree fits the budget.
                    int size_change = getTreeSize(treeMap.get(q));
                    size -= size_change;
                    treeMap.remove(lru.getLast());
                    lru.removeLast();
                }
                return t;
            }
        }

        public int getTreeSize(QuadTree t) {
            // The root is held permanently, so copies of it in treeMap add nothing to the budget
            // and free nothing when evicted.
            if(t == root) {
                return 0;
            }
            return t.getSize();
        }
    }

}
