/*
 * Marker subtype of the column-value interface that repeats its three put overloads.
 */
package org.welvavio.data;

public interface MoeSqlContentValues extends SqlContentValues {

    void put(String columnName, Long value);

    void put(String columnName, String value);

    void put(String columnName, byte[] value);

}
