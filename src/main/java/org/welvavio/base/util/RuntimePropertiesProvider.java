/*
 * Contract for reading runtime configuration values, the version, the server URL and data
 * directory names.
 */
package org.welvavio.base.util;

public interface RuntimePropertiesProvider {
	public String getProperty(String key);
	public String getProperty(String key, String defaultValue);
	public String getVersion();
	public String getServerUrl();
	public String getDataDirName();
	public String getAppDataDirName();
}
