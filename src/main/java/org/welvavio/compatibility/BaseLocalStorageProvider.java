/*
 * Spring component keeping a list of local storage directories together with one designated
 * default.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.util.ArrayList;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class BaseLocalStorageProvider implements InitializingBean {

	private ArrayList<File> storagePaths = new ArrayList<File>();
	private File defaultStoragePath;
    /**
     * The default is also appended to the list, so a second call leaves the earlier default in the
     * list as well.
     */
    public void setDefaultStoragePath(File path) {
        defaultStoragePath = path;
		addStoragePath(defaultStoragePath);
    }

    public void addStoragePath(File path) {
        storagePaths.add(path);
    }

	public File getDefaultStoragePath() {
		return defaultStoragePath;
	}

	/**
	 * Returns the live list, so callers that modify it change this provider's state.
	 */
	public ArrayList<File> getStoragePaths() {
		return storagePaths;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
	}
}
