/*
 * Shared factory that returns a new AndroidLogger, tagged with the given class name, on each
 * request; the static get goes through the single instance.
 */
package org.welvavio.compatibility;

public class AndroidLogFactory implements ILogFactory {

    private static AndroidLogFactory instance = new AndroidLogFactory();

    public ILogger getLogger(String className) {
        return new AndroidLogger(className);
    }

    public static ILogger get(String className) {
        return instance.getLogger(className);
    }

    public static ILogFactory getInstance() {
        return instance;
    }
}
