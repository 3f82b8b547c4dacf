/*
 * Marker subtype of the cursor interface that adds no methods.
 */
package org.welvavio.data;

public interface MoeSqlCursor extends SqlCursor {
}
