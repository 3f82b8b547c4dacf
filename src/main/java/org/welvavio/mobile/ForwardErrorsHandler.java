/*
 * Uncaught-exception handler that reports each throwable to MetricReporting and then passes it to
 * the handler that was the default when this one was constructed.
 */
package org.welvavio.mobile;

import org.welvavio.compatibility.MetricReporting;

public class ForwardErrorsHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final MetricReporting reporting;

    public ForwardErrorsHandler(MetricReporting reporting) {
        System.out.println("setting up error forwarding");
        // Captured at construction. Build the instance before installing it as the default, or it
        // would capture itself and call itself again.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.reporting = reporting;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        reporting.logException(throwable);

        // If no default handler existed, the throwable is printed so it is not lost after being
        // reported.
        if(defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }

}
