/*
 * Marker subtype of the database-opening interface that adds no methods.
 */
package org.welvavio.data;

public interface MoeSqlDatabaseProvider extends SqlDatabaseProvider {
}
