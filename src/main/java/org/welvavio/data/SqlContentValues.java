/*
 * Column-to-value pairs for one row insert, holding Long, String or byte array values.
 */
package org.welvavio.data;

public interface SqlContentValues {

    void put(String columnName, Long value);

    void put(String columnName, String value);

    void put(String columnName, byte[] value);

}
