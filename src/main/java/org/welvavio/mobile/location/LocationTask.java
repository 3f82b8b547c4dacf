package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * An active task that deals with location-specific operations (look at me, look at my heading,
 * where do I need to go, etc.)
 */
public interface LocationTask<TState extends LocationTaskState> {

    /**
     * Used to manage state of active tasks.
     */
    enum Status { Pending, Searching, Running, Paused, Finished }

    /**
     * Gets the most up to date state, if any
     * @return Update state, if presently available.
     */
    TState getState();

    /**
     * State Updates - used mostly if you want to design your own reactive chain
     * @return
     */
    Observable<TState> getUpdates();

    /**
     * Tracks a disposable object. These will all be disposed when this task is complete.
     * @param disposable Callback to dispose of used resources when task is complete.
     */
    void track(Disposable disposable);

    /**
     * Code that needs to execute when the task begins.
     * @return False if the task could not be started.
     */
    boolean start();

    /**
     * Used when finished with the task. This will shutdown any resources this task
     * is using, allowing the location service to run most optimally.
     */
    void finish();
}
