/*
 * A snapshot of download progress whose counts are grouped by download type. It is sent as a
 * progress, file-finished or queue-finished update.
 */
package org.welvavio.offline.model;

import java.util.HashMap;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.Triplet;

public class DownloadUpdate {
    public static int UPDATE_TYPE_PROGRESS = 0;
    public static int UPDATE_TYPE_FILE_FINISHED = 1;
    public static int UPDATE_TYPE_QUEUE_FINISHED = 2;

    private final int updateType;
    /**
     * For each type, the triplet holds files remaining, bytes remaining and failures, in that
     * order.
     */
    private final HashMap<String, Triplet<Integer, Long, Integer>> byType;
    public final String fileName;

    public DownloadUpdate(int updateType, HashMap<String, Triplet<Integer, Long, Integer>> byDownloadType, String fileName) {
        this.updateType = updateType;
        this.byType = byDownloadType;
        this.fileName = fileName;
    }

    /**
     * Sums across all types when type is TYPE_ANY, otherwise reads only the matching key. For
     * {tiles:(3, 2048, 1), geoimage:(1, 512, 0)}, "any" gives 4 and "tiles" gives 3. type must not
     * be null, or type.equals throws. The two methods below filter the same way.
     */
    public int getFilesRemaining(String type) {
        int files = 0;
        for(String key : byType.keySet()) {
            if(Download.TYPE_ANY.equals(type) || type.equals(key)) files += byType.get(key).getFirst();
        }
        return files;
    }

    public long getBytesRemaining(String type) {
        long bytes = 0;
        for(String key : byType.keySet()) {
            if(Download.TYPE_ANY.equals(type) || type.equals(key)) bytes += byType.get(key).getSecond();
        }
        return bytes;
    }

    public int getFailureCount(String type) {
        int failures = 0;
        for(String key : byType.keySet()) {
            if(Download.TYPE_ANY.equals(type) || type.equals(key)) failures += byType.get(key).getThird();
        }
        return failures;
    }

    public int getType() {
        return updateType;
    }

    /**
     * Reports the remaining count and size while files remain. At zero it switches to a finished
     * message that adds "(with failures)" when any failure is counted for that type.
     */
    public String getProgressText(String type) {
        int fileCount = getFilesRemaining(type);
        String message = "Downloading " + fileCount + " files (" + Formatting.humanReadableBytes(getBytesRemaining(type)) + ")";
        if(fileCount == 0) {
            message = "Finished downloading tiles" + (getFailureCount(type) > 0 ? " (with failures)" : "") + ".";
        }
        return message;
    }


}
