/*
 * Spring bean that lets callers receive the static RuntimeProperties lookups by injection. Each
 * method only delegates and keeps no state of its own.
 */
package org.welvavio.base.util;

import org.springframework.stereotype.Component;

@Component
public class RuntimePropertiesWrapper implements RuntimePropertiesProvider {

	@Override
	public String getProperty(String key) {		
		return RuntimeProperties.getProperty(key);
	}

	@Override
	public String getProperty(String key, String defaultValue) {		
		return RuntimeProperties.getProperty(key, defaultValue);
	}

	@Override
	public String getVersion() {
		return RuntimeProperties.getVersion();
	}

	@Override
	public String getServerUrl() {
		// Whether HTTPS is available decides the URL that RuntimeProperties builds.
		return RuntimeProperties.getServerUrl(RuntimeProperties.isHttpsCapable());
	}

	@Override
	public String getDataDirName() {
		return RuntimeProperties.getDataDirName();
	}

	@Override
	public String getAppDataDirName() {
		return RuntimeProperties.getAppDataDir();
	}
}
