/*
 * JSON array accessed by index, with typed getters, appenders for scalars, enums, booleans and
 * nested objects or arrays, removal, a membership test and conversion to a List.
 */
package org.welvavio.compatibility;

import java.util.List;

public interface IJSONArray extends IJSONSerializable {
	int size();

	Integer getInteger(int index);
	/**
	 * The two-argument getters add a default value alongside the index.
	 */
	Integer getInteger(int index, Integer defaultValue);

	String getString(int index);
	String getString(int index, String defaultValue);

	Double getDouble(int index);
	Double getDouble(int index, Double defaultValue);

	Long getLong(int index);
	Long getLong(int index, Long defaultValue);

	Float getFloat(int index);
	Float getFloat(int index, Float defaultValue);

	void remove(int index);

	void add(Integer val);
	void add(Long val);
	void add(String val);
	void add(Double val);
	void add(Float val);

	void add(IJSONObject val);
	void add(IJSONArray val);

	IJSONObject getJSONObject(int index);
	IJSONArray getJSONArray(int index);

	<T extends Enum<T>> T getEnum(Class<T> enumClass, int index);

	void add(Enum d);

	Boolean getBoolean(int index);
	Boolean getBoolean(int index, Boolean defaultValue);

	void add(Boolean b);

	List<Object> toList();
	boolean contains(Object o);
}
