/*
 * JSON object accessed by string key, with typed getters (each also with a default value), typed
 * puts including enums and nested objects or arrays, a raw string read, merging another object
 * with putAll, removal, and views as a key set or a Map.
 */
package org.welvavio.compatibility;

import java.util.Map;
import java.util.Set;

public interface IJSONObject extends IJSONSerializable {
	<T extends Enum<T>> T getEnum(Class<T> enumClass, String key, T defaultValue);
	<T extends Enum<T>> T getEnum(Class<T> enumClass, String key);
	void put(String key, Enum value);

	/**
	 * Besides the key, this presence check takes a flag named evenIfNull.
	 */
	boolean has(String key, boolean evenIfNull);

	Integer getInteger(String key);
	Integer getInteger(String key, Integer defaultValue);

	String getString(String key);
	String getString(String key, String defaultValue);

	Float getFloat(String key);
	Float getFloat(String key, Float defaultValue);

	Double getDouble(String key);
	Double getDouble(String key, Double defaultValue);

	Long getLong(String key);
	Long getLong(String key, Long defaultValue);

	String getRawString(String key);

	Boolean getBoolean(String key);
	Boolean getBoolean(String key, Boolean defaultValue);

	void put(String key, Integer value);
	void put(String key, Long value);
	void put(String key, String value);
	void put(String key, Float value);
	void put(String key, Double value);
	void put(String key, Boolean value);
	void put(String key, IJSONArray value);
	void put(String key, IJSONObject value);

	void putAll(IJSONObject values);

	IJSONObject getJSONObject(String key);
	IJSONArray getJSONArray(String key);

	void remove(String key);

	Set<String> keySet();

	public Map<String, Object> toMap();
}
