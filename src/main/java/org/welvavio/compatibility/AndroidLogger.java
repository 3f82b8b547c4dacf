/*
 * ILogger that sends each level (debug, info, warning, error, and error with a throwable) to
 * android.util.Log, using the name given at construction as the log tag.
 */
package org.welvavio.compatibility;

import android.util.Log;

public class AndroidLogger implements ILogger {
    private final String name;

    public AndroidLogger(String name) {
        this.name = name;
    }

    @Override
    public void d(String message) {
        Log.d(name, message);
    }

    @Override
    public void i(String message) {
        Log.i(name, message);
    }

    @Override
    public void w(String message) {
        Log.w(name, message);
    }

    @Override
    public void e(String message) {
        Log.e(name, message);
    }

    @Override
    public void e(String message, Throwable t) {
        Log.e(name, message, t);
    }
}
