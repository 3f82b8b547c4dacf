/*
 * Logging contract taking message strings, with one overload that also accepts a Throwable.
 */
package org.welvavio.compatibility;

public interface ILogger {

    public void d(String message);
    public void i(String message);
    public void w(String message);
    public void e(String message);
    public void e(String message, Throwable t);
}
