/*
 * Operations for offline downloads: quota and available-tile queries, queueing files for an
 * account, starting and cancelling downloads, a stream of progress updates, deleting tiles,
 * storage details and looking up one queued file by name.
 */
package org.welvavio.offline;

import io.reactivex.Observable;

import java.util.List;

import org.welvavio.compatibility.IJSONObject;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;

public interface TileDownloader {

    IJSONObject getDownloadQuota();
    IJSONObject getDownloadableTiles(int[] layers);
    void queueDownloads(List<DownloadFileSize> files, String accountId);
    void startDownloadsAsync();
    void cancel();
    String getQueueJson();
    Observable<DownloadUpdate> getUpdates();
    void deleteTiles(List<DownloadFileSize> files);
    IJSONObject getStorage();
    Download getQueuedFile(String filename);

}
