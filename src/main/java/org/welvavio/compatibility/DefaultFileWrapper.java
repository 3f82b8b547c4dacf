/*
 * Reports the free and total bytes of the volume holding a path by delegating to java.io.File,
 * which returns 0 when the path names no volume.
 */
package org.welvavio.compatibility;

import java.io.File;

public class DefaultFileWrapper implements FileWrapper {
    @Override
    public long getFreeSpace(File pathToFileOnVolume) {
        return pathToFileOnVolume.getFreeSpace();
    }

    @Override
    public long getTotalSpace(File pathToFileOnVolume) {
        return pathToFileOnVolume.getTotalSpace();
    }
}
