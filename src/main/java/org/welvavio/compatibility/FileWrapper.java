/*
 * Asks for the free and total space of the volume containing a file path.
 */
package org.welvavio.compatibility;

import java.io.File;

public interface FileWrapper {
    public long getFreeSpace(File pathToFileOnVolume);
    public long getTotalSpace(File pathToFileOnVolume);
}
