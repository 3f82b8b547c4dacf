/*
 * Pairs a file id with its size; the empty constructor allows field-by-field filling.
 */
package org.welvavio.offline.model;

public class DownloadFileSize {
    public String id;
    public int size;
    public DownloadFileSize() {}
    public DownloadFileSize(String id, int size) {
        this.id = id;
        this.size = size;
    }
}
