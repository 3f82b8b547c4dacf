/*
 * One queued offline download: its source URL, target file, size, owning account and creation
 * time. It also carries a signed URL with its expiry and counters for failures.
 */
package org.welvavio.offline.model;

public class Download {
    /**
     * TYPE_ANY is never returned by getType. DownloadUpdate uses it as a wildcard that matches
     * every type.
     */
    public static String TYPE_ANY = "any";
    public static String TYPE_OFFLINE_TILES = "tiles";
    public static String TYPE_GEOIMAGE = "geoimage";

    public final String url;
    public final String fileName;

    public long signedExpires;
    public String signedUrl;
    public int failures = 0;
    public String lastFailure = null;
    public final String accountId;
    public final long created;

    /**
     * Transient, so excluded from Java serialization. These hold only live progress state.
     */
    public transient long bytesRemaining;
    public transient boolean inProgress = false;

    public long size;

    public Download(String url, String fileName, long size, String accountId, long created) {
        this.url = url;
        this.fileName = fileName;
        this.size = size;
        this.accountId = accountId;
        this.created = created;
    }

    /**
     * Only names beginning "geoimage-" are geoimage downloads. A null file name and any other name
     * count as offline tiles.
     */
    public String getType() {
        if(fileName == null) return TYPE_OFFLINE_TILES;
        if(fileName.startsWith("geoimage-")) return TYPE_GEOIMAGE;
        return TYPE_OFFLINE_TILES;
    }
}
