/*
 * One event from a native download: progress, finish or failure, for a URL, with the bytes still
 * remaining.
 */
package org.welvavio.offline.model;

public class NativeDownloadUpdate {

    public static final int UPDATE_PROGRESS = 0;
    public static final int UPDATE_FINISHED = 1;
    public static final int UPDATE_FAIL = 2;

    public final int type;
    public final String url;
    public final long bytesRemaining;
    /**
     * Its meaning depends on type: the destination for a finished download and the failure text
     * for a failed one, as toString shows.
     */
    public final String data;

    public NativeDownloadUpdate(int type, String url, long bytesRemaining, String data) {
        this.type = type;
        this.url = url;
        this.bytesRemaining = bytesRemaining;
        this.data = data;
    }

    @Override
    public String toString() {
        switch(type) {
            case UPDATE_PROGRESS:
                return "Progress: " + this.bytesRemaining + " remaining from " + this.url;
            case UPDATE_FINISHED:
                return "Finished: " + this.url + " (downloaded to" + this.data + ")";
            case UPDATE_FAIL:
                return "Download failed: " + this.data + " (" + this.url + ")";
        }
        // Reached for any type outside the three constants.
        return "Unknown update type: " + this.type;
    }

}
