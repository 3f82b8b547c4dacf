/*
 * Hands out a logger for a given name.
 */
package org.welvavio.compatibility;

public interface ILogFactory {

    public ILogger getLogger(String name);
}
