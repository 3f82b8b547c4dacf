/*
 * Finds, downloads and caches the zoom-tree file for each (alias, cfg) layer, and answers whether
 * a tile's neighbors are covered, using per-tile max zoom values. getZoomTreePath looks first in a
 * static in-memory map, then in the default storage directory, and then downloads through
 * saveZoomTree and maybeUpdateZoomTree. When it downloads, it sends the stored MD5 as an ETag, so
 * a 304 reply keeps the current copy. The map is shared by every instance, and the whole lookup
 * runs under the map's monitor. allNeighborsPresent calls getMaxZoom, which throws
 * NotImplementedException here, so it only works where a subclass overrides getMaxZoom.
 */
package org.welvavio.base.mapping;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.BaseLocalStorageProvider;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseMaxZoomTreeProvider implements MaxZoomTreeProvider, InitializingBean {
	/**
	 * Chunk size used both when hashing local files and when copying downloaded bytes.
	 */
	public static final int BUFFER_SIZE = 8192;
	private static final String ZOOM_TREE_FILENAME = "zoom_tree.sqlite";
	/**
	 * Maps (alias, cfg) to (canonical file path, MD5 hex of that file); cfg may be null in the
	 * key. Only successful lookups are stored, and maybeUpdateZoomTrees refreshes exactly these
	 * keys.
	 */
	private static final Map<Pair<String, String>, Pair<String, String>> zoomTreeDataMap = new ConcurrentHashMap<>();

	@Autowired
	private BaseLocalStorageProvider storageProvider;

	public BaseMaxZoomTreeProvider() {
	}

	/**
	 * Wiring for use without Spring autowiring: the storage provider is taken from the component
	 * map.
	 */
	public BaseMaxZoomTreeProvider(ComponentMap components) {
		this.storageProvider = components.get(BaseLocalStorageProvider.class);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}
	
	@Override
	public int getMaxZoom(String alias, String cfg, int z, int x, int y) throws MaxZoomTreeParseException {
		throw new NotImplementedException();
	}
	
	/**
	 * In hidpi mode it scans the 4x4 block of z+1 tiles from (2x-1, 2y-1) to (2x+2, 2y+2). The
	 * inner 2x2 are this tile's own children, and the 12 border cells are neighbors. For example,
	 * z=3, x=2, y=5 scans x 3..6 and y 9..12 at zoom 4. If no inner child exists, or hidpi is off,
	 * it instead requires all 8 same-zoom neighbors.
	 */
	@Override
	public boolean allNeighborsPresent(int z, int x, int y, boolean hidpi, String alias, String cfg) throws MaxZoomTreeParseException {
		int neighborsPresent = 0;
		int requiredNeighbors = 0;
		boolean hasChildren = false;
		if(hidpi) {
			requiredNeighbors = 12;
			
			for(int dx=-1; dx<=2; dx++) {
				for(int dy=-1; dy<=2; dy++) {
					int maxZoom = getMaxZoom(alias, cfg, z+1, x*2+dx, y*2+dy);
					if(maxZoom >= z+1) {
						// A cell on the ring of the 4x4 block counts as a neighbor; any inner cell
						// only marks that children exist.
						if(dx == -1 || dx == 2 || dy == -1 || dy == 2) neighborsPresent++;
						else hasChildren = true;
					}
				}
			}
		}
		
		boolean allPresent = true;
		// This fallback resets the count so hidpi border hits don't leak into the 8-neighbor test.
		if(!hidpi || !hasChildren) {
			requiredNeighbors = 8;
			neighborsPresent = 0;
			
			for(int dx=-1; dx<=1; dx++) {
				for(int dy=-1; dy<=1; dy++) {
					if(dx == 0 && dy == 0) continue;
					int maxZoom = getMaxZoom(alias, cfg, z, x+dx, y+dy);
					if(maxZoom >= z) neighborsPresent++;
				}
			}
		}
		
		// Any shortfall fails the check; for example, 7 of 8 present returns false.
		if(neighborsPresent < requiredNeighbors) allPresent = false;

		return allPresent;
	}
	
	private String getZoomTreeUrl(String alias, String cfg) {
		return getZoomTreeUrl(RuntimeProperties.getMapSourceByAlias(alias), cfg);
	}
	
	/**
	 * A non-upstream node fetches from the upstream server's /zoomtree/alias[/cfg] endpoint, and
	 * an upstream node gets its URL from LayerManager. An unknown source yields null, which later
	 * makes the download fail.
	 */
	private String getZoomTreeUrl(MapSource mapSource, String cfg) {
		if(mapSource == null) return null;
		String url;
		if(!RuntimeProperties.isUpstream()) {
			url = RuntimeProperties.getUpstreamServer() + "/zoomtree/" + mapSource.getAlias();
			if(cfg != null) url += "/" + cfg;
		} else {
			url = LayerManager.getZoomTreeURL(mapSource, cfg, ZOOM_TREE_FILENAME);
		}
		return url;
	}

	@Override
	public String getZoomTreePath(String alias, String cfg, boolean forceDownload) {
		Pair<String, String> zoomTreeDataMapKey = new Pair<String, String>(alias, cfg);
		synchronized(zoomTreeDataMap) {
			Pair<String, String> zoomTreeData = zoomTreeDataMap.get(zoomTreeDataMapKey);
			// When the file behind a cached entry has disappeared, the entry is evicted and this
			// call returns null without trying to download again; the next call starts fresh.
			if(zoomTreeData != null && !(new File(zoomTreeData.getFirst()).exists())) {
				// In-memory data cached, but zoom tree was disabled or moved. Un-cache it.
				zoomTreeDataMap.remove(zoomTreeDataMapKey);
				zoomTreeData = null;
			} else if(zoomTreeData != null && !forceDownload) {
				// In-memory data cached; just return that
			} else {
				// Either the in-memory data wasn't available, or a refresh was requested. Try to download/save/retrieve it.
				MapSource mapSource = RuntimeProperties.getMapSourceByAlias(alias);
				if(mapSource == null) return null;

				String zoomTreeFilename;
				// For example, alias "topo" gives "topo_zoom_tree.sqlite", and with cfg "v2" it
				// gives "topo_v2_zoom_tree.sqlite".
				if(cfg == null) zoomTreeFilename = alias + "_" + ZOOM_TREE_FILENAME;
				else zoomTreeFilename = alias + "_" + cfg + "_" + ZOOM_TREE_FILENAME;

				if(zoomTreeData == null) {
					// Nothing in the in-memory cache; see if a local copy is available on the file system
					zoomTreeData = getZoomTreeDataFromFileSystem(zoomTreeFilename);
				}
				// A forced refresh passes the existing pair, so its MD5 becomes the If-None-Match
				// value and a 304 keeps the pair unchanged.
				if(forceDownload || zoomTreeData == null) {
					// Try to download/update the local filesystem copy
					String zoomTreeUrl = getZoomTreeUrl(mapSource, cfg);
					if(zoomTreeUrl != null) {
						zoomTreeData = saveZoomTree(zoomTreeUrl, zoomTreeFilename, zoomTreeData);
					}
				}

				if(zoomTreeData == null) return null;

				// Only a non-null result is cached, so a failed lookup is retried on the next
				// call.
				zoomTreeDataMap.put(zoomTreeDataMapKey, zoomTreeData);
			}

			if(zoomTreeData == null) return null;
			return zoomTreeData.getFirst();
		}
	}

	/**
	 * Streams the whole file through an MD5 digest. Returns null on a read error; that null later
	 * means no ETag is sent.
	 */
	private String getFileMD5(File file) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[BUFFER_SIZE];
			try (FileInputStream is = new FileInputStream(file);
					DigestInputStream dis = new DigestInputStream(is, md)) {
				while (-1 != dis.read(buffer, 0, BUFFER_SIZE))
					; // Read the entire stream to build the md.
			}
			return Hash.hexEncode(md.digest(), false);
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param zoomTreeFilename
	 * @return Path/MD5 hash pair from the filesystem
	 */
	private Pair<String, String> getZoomTreeDataFromFileSystem(String zoomTreeFilename) {
		File zoomTreeDirPath = storageProvider.getDefaultStoragePath();
		// See if the zoom tree exists in the file system
		if(zoomTreeDirPath == null) return null;
		File zoomTreeFile = new File(zoomTreeDirPath, zoomTreeFilename);
		if(!zoomTreeFile.exists()) return null;
		try {
			return new Pair<>(zoomTreeFile.getCanonicalPath(), getFileMD5(zoomTreeFile));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Downloads into "<filename>.tmp" in the storage directory, then copies it over the target
	 * file and rehashes it. On a 304 or any failure it returns the pair it was given, which may be
	 * null. The finally block removes the temp file on every path.
	 */
	private Pair<String, String> saveZoomTree(String url, String filename, Pair<String, String> zoomTreeData) {
		File tempFile = null;
		try {
			// Save the zoom tree to a tempfile that will be deleted on exit
			String tempFilePath = new File(storageProvider.getDefaultStoragePath(), filename).getCanonicalPath();
			tempFile = new File(tempFilePath + ".tmp");
			tempFile.deleteOnExit();

			try(FileOutputStream fos = new FileOutputStream(tempFile)) {
				// Returning here still closes the stream and runs the finally block, which deletes
				// the empty temp file.
				if(!maybeUpdateZoomTree(url, fos, (zoomTreeData == null) ? null : zoomTreeData.getSecond())) {
					return zoomTreeData;
				}
			} catch(Exception e) {
				// Download failed; discard the partial file
				if(tempFile.exists()) tempFile.delete();
			}

			// Update the local copy
			if(tempFile.exists()) {
				File zoomTreeFile = new File(tempFile.getCanonicalPath());
				File targFile = new File(storageProvider.getDefaultStoragePath(), filename);
				if(!targFile.equals(zoomTreeFile)) {
					if(targFile.exists()) targFile.delete();
					FileUtils.copyFile(zoomTreeFile, targFile);
					// Hashing the new file means the next forced refresh sends the matching ETag.
					zoomTreeData = new Pair<>(targFile.getCanonicalPath(), getFileMD5(targFile));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}

		return zoomTreeData;
	}

	/**
	 * Sends a conditional GET with a quoted ETag, a 10 s connect timeout and a 20 s read timeout.
	 * Returns false on 304 and true once the body has been copied to os. Errors while reading are
	 * rethrown as IOException.
	 */
	private boolean maybeUpdateZoomTree(String url, OutputStream os, String etag) throws IOException {
		if(url == null) throw new IOException("null zoom tree url");
		HttpURLConnection connection = RequestUtil.open(url);
		if(etag != null) {
			connection.addRequestProperty("If-None-Match", "\"" + etag + "\"");
		}
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);

		if(connection.getResponseCode() == 304) {
			// Local copy is up-to-date; nothing more to do
			return false;
		}

		try (InputStream is = connection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int i;
			while((i = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
				os.write(buffer, 0, i);
			}
		} catch(Exception e) {
			throw new IOException(e);
		}
		return true;
	}

	@Override
	public void saveZoomTreeToStream(String alias, String cfg, OutputStream os) throws MaxZoomTreeParseException {
		String url = getZoomTreeUrl(alias, cfg);
		try {
			maybeUpdateZoomTree(url, os, null);
		} catch(IOException e) {
			throw new MaxZoomTreeParseException(e.getMessage());
		}
	}

	@Override
	public void maybeUpdateZoomTrees() {
		for(Pair<String, String> key : zoomTreeDataMap.keySet()) {
			getZoomTreePath(key.getFirst(), key.getSecond(), true);
		}
	}
}
