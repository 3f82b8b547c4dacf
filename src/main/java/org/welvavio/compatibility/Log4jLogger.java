/*
 * Adapts a log4j Logger to ILogger, sending each method to the log4j call of the matching level.
 */
package org.welvavio.compatibility;

import org.apache.log4j.Logger;

public class Log4jLogger implements ILogger {

    private final Logger log4j;

    public Log4jLogger(Logger log4j) {
        this.log4j = log4j;
    }


    /**
     * d, i, w and e go to debug, info, warn and error; the two-argument e passes the Throwable on
     * so that log4j records its stack trace.
     */
    @Override
    public void d(String message) {
        this.log4j.debug(message);
    }

    @Override
    public void i(String message) {
        this.log4j.info(message);
    }

    @Override
    public void w(String message) {
        this.log4j.warn(message);
    }

    @Override
    public void e(String message) {
        this.log4j.error(message);
    }

    @Override
    public void e(String message, Throwable t) {
        this.log4j.error(message, t);
    }
}
