/*
 * Runs SQL with string parameters, one statement at a time, as a batch in one transaction, or as a
 * query returning a two-dimensional string array.
 */
package org.welvavio.compatibility;

public interface ISQLiteSource {
	void execute(String sql, String[] params);

	void executeInTransaction(String[][] sqlAndParams);

	String[][] query(String sql, String[] params);
}
