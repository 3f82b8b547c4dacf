/*
 * Carries a tileset's maximum zoom, longitude/latitude bounds array and downloadable size, all set
 * in the constructor and returned by getters.
 */
package org.welvavio.common.imaging;

public class TilesetMetadata {

	private int maxZoom;
	private double[] lngLatBounds;
	private long downloadableSize;
	
	public TilesetMetadata(int maxZoom, double[] lngLatBounds, long downloadableSize) {
		this.maxZoom = maxZoom;
		this.lngLatBounds = lngLatBounds;
		this.downloadableSize = downloadableSize;
	}
	
	public int getMaxZoom() {
		return maxZoom;
	}
	
	public double[] getLngLatBounds() {
		return lngLatBounds;
	}
	
	public long getDownloadableSize() {
		return downloadableSize;
	}
}
