/*
 * Marker subtype of the database interface that adds no methods.
 */
package org.welvavio.data;

public interface MoeSqlDatabase extends SqlDatabase {
}
