/*
 * Android tile store that chooses cache and tile folders from the app's external storage
 * directories and asks the media scanner to index each folder it ingests. It prefers directories
 * on the primary emulated volume and falls back to internal app storage for the cache.
 */
package org.welvavio.compatibility;

import android.content.Context;
import android.media.MediaScannerConnection;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.welvavio.data.AndroidSqlDatabaseProvider;
import org.welvavio.mobile.MobileSettingsProvider;

public class AndroidLocalTileProvider extends MobileLocalTileProvider {
    private final Context context;

    public AndroidLocalTileProvider(Context context, MobileSettingsProvider.ITileCache settings, ILogger logger, BaseLocalStorageProvider localStorageProvider) {
        super(null, new AndroidSqlDatabaseProvider(), settings, logger, localStorageProvider);
        this.context = context;
    }
    
    @Override
    protected File getCacheFolder() {
    	// Starts from internal files storage. An external "cache" directory replaces it only if it
    	// is readable, writable and under /storage/emulated/0, and the last such match wins.
    	File rollingDir = context.getFilesDir();

        File[] dataDirs = ContextCompat.getExternalFilesDirs(context, "cache");
        for (File dataDir : dataDirs) {
            if (dataDir != null && dataDir.canRead() && dataDir.canWrite() && dataDir.getAbsolutePath().startsWith("/storage/emulated/0")) {
                rollingDir = dataDir;
            }
        }

        return rollingDir;
    }

    protected void initializeStorageFolders() {
        File[] dataDirs = ContextCompat.getExternalFilesDirs(context, "tiles");
        for (File dataDir : dataDirs) {
            if (dataDir != null && dataDir.canRead()) {
                // Example: with a writable primary volume and a writable SD card, the primary
                // becomes the default and the card is added as an extra path. A readable but
                // read-only directory is always only added.
                if (dataDir.canWrite() && (localStorageProvider.getDefaultStoragePath() == null || dataDir.getAbsolutePath().startsWith("/storage/emulated/0") )) {
                    localStorageProvider.setDefaultStoragePath(dataDir);
                } else {
                    localStorageProvider.addStoragePath(dataDir);
                }
            }
        }
    }

    @Override
    protected void ingestFolder(File dir, int storageScore) {
    	// Asks the media scanner to index the folder before the base class ingests it.
    	MediaScannerConnection.scanFile(context, new String[] { dir.toString() }, null, null);
    	super.ingestFolder(dir, storageScore);
    }

}
