/*
 * Location task that keeps every default of the base task and reports only the basic location,
 * status and update time.
 */
package org.welvavio.mobile.location;

import org.welvavio.compatibility.ILogger;

public class MarkerAtLocationTask extends LocationTaskImpl<LocationTaskState> {
    public MarkerAtLocationTask(LocationTaskService service, ILogger log) {
        super(LocationTaskState.class, service, log);
    }
}
