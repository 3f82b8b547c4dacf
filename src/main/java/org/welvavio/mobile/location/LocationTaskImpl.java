package org.welvavio.mobile.location;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import org.welvavio.compatibility.ILogger;

/**
 * Base task: adapts service updates into TState values. Subclasses tune getInterval,
 * getAccuracyLimit, isPersistent and the filter hooks.
 */
public class LocationTaskImpl<TState extends LocationTaskState> implements LocationTask<TState> {

    protected final LocationTaskService service;
    /**
     * Cached instances of the update stream, so any replayer is the same object
     */
    private Observable<TState> updates;

    /**
     * These are the disposables that are specifically bound to this particular task.
     * These are disposed whenever the task is finished or killed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Event synchronization controllers.
     */
    private final PublishSubject<TState> publishControl = PublishSubject.create();

    /**
     * protected values for tasks to use
     */
    private TState lastState;
    /**
     * Set at construction. preFilter drops fixes older than one interval before this time.
     */
    protected long startTime = System.currentTimeMillis();
    /**
     * 0 means no update has been accepted yet while Running.
     */
    private long throttleTime = 0;
    protected final ILogger log;
    final private Class<TState> stateClass;

    // ---------------------------------------------------------------------------------------------

    /**
     * Observable that represents input data as it arrives from the location service. This
     * function goes walks you through some steps to handle it. After the data comes from
     * the location service, it is:
     *   - Modified with preFilter first. If preFilter allows updateStream through, we do:
     *   - mapToState converts data from the update stream -> a TState
     *   - postFilter has first dibs on filtering the resulting state
     */
    protected Observable<LocationTaskService.State> getSourceStream() {
        return this.service.getUpdates();
    }

    protected Observable<TState> buildUpdateStream() {
        // Order matters: preFilter sees raw service state, mapToState builds TState, postFilter
        // sees the built state, and only survivors become lastState.
        return this.getSourceStream()

            // This prevents stale location updates from being dispatched again.
            .filter(new Predicate<LocationTaskService.State>() {
                @Override public boolean test(LocationTaskService.State newState) {
                    return LocationTaskImpl.this.preFilter(newState);
                }
            })

            // Maps the world of incoming state updates -> state delta that we
            // pass around the network
            .map(new Function<LocationTaskService.State, TState>() {
                @Override public TState apply(LocationTaskService.State state) throws Exception {
                    return LocationTaskImpl.this.mapToState(state);
                }
            })

            // Additional state information checks based on concrete task type.
            .filter(new Predicate<TState>() {
                @Override public boolean test(TState newState) {
                    return LocationTaskImpl.this.postFilter(newState);
                }
            })

            // Persist update state
            .doOnNext(new Consumer<TState>() {
                @Override public void accept(TState newState) {
                    // Stored before downstream subscribers see the value, so getState already
                    // reflects it inside their callbacks.
                    LocationTaskImpl.this.lastState = newState;
                }
            })

            .doOnComplete(new Action() {
                @Override public void run() {
                    LocationTaskImpl.this.log.d("onComplete");
                }
            });
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * LocationTask Interface
     */

    @Override
    public TState getState() {
        // Returns a fresh object, so callers cannot change lastState. Only what copyTo copies is
        // carried over.
        return this.lastState == null ? null : this.lastState.copyTo(this.createState());
    }

    @Override
    public Observable<TState> getUpdates() {

        // Uses publishControl materialize functionality to pass termination events on
        // to consumers.
        if (this.updates == null) {
            // Built once and shared, so all subscribers use one upstream subscription.
            synchronized (this) {
                if (this.updates == null) {
                    // The first onComplete from either source ends the stream. shutdown()
                    // therefore terminates every subscriber even while service updates continue.
                    // Errors still pass through dematerialize.
                    this.updates = Observable
                        .merge(
                            this.publishControl.materialize(),
                            this.buildUpdateStream().materialize()
                        )
                        .takeWhile(new Predicate<Notification<TState>>() {
                            @Override public boolean test(Notification<TState> notification) {
                                return !notification.isOnComplete();
                            }
                        })
                        .<TState>dematerialize()
                        .share();
                }
            }
        }

        return this.updates;
    }

    @Override
    public void track(Disposable disposable) {
        this.disposables.add(disposable);
    }

    @Override
    public boolean start() { return true; }

    /**
     * Finish
     */
    @Override
    public void finish() {
        this.log.d("Finish requested");
        // The service removes this task and then calls shutdown().
        this.service.finishTask(this);
    }

    /**
     * Protected members used for execution
     */

    protected boolean preFilter(LocationTaskService.State newState) {
        // Validate that the update we're working with is recent. This handles a condition
        // where the GPS service as it stops, continues to notify us with old locations.
        // If we don't filter this out, one recording/ sharing tasks, we can send points back
        // that don't make sense and also slow the server.
        if (newState.location != null) {
            // With startTime 10,000 and interval 3000, fixes timed before 7,000 are dropped.
            if (newState.location.time < this.startTime - this.getInterval())
                return false;
        }

        // Until the last state is Running, every update passes unthrottled.
        if (this.lastState == null || this.lastState.status != Status.Running)
            return true;

        // Throttle state updates so that no TWO will have the same timestamp. If this occurs,
        // your'e probably seeing the same location run through the updating system twice (I've seen
        // state-based errors where misbehaving ANDROID lifecycle functions cause location updates
        // to fire on non-started services).
        if (this.throttleTime <= 0) {
            this.throttleTime = newState.time;
        } else {
            // With an interval of 3000, an update 2,800 ms after the last accepted one passes
            // (2800 + 250 ≥ 3000), but one after 2,700 ms is dropped.
            if (newState.time - this.throttleTime + 250 < this.getInterval())
                return false;
            this.throttleTime = newState.time;
        }

        return true;
    }

    protected boolean postFilter(TState newState) { return true; }

    protected TState mapToState(LocationTaskService.State serverState) {
        TState newState  = this.createState();
        newState.location = serverState.location;
        newState.status = this.getStatus(serverState);
        newState.lastUpdate = serverState.time;
        return newState;
    }

    // Creates a new state based on the assigned type
    private TState createState() {
        try {
            // Needs an accessible no-argument constructor. On failure it falls back to lastState,
            // which may be null.
            return this.stateClass.newInstance();
        } catch (InstantiationException|IllegalAccessException e) {
            e.printStackTrace();
        }

        return this.lastState;
    }

    /**
     * Defaults. The service combines the intervals of all tasks by gcd.
     */
    int getInterval() { return 3000; }
    double getAccuracyLimit() { return 1000; }
    boolean isPersistent() { return false; }

    LocationTask.Status getStatus(LocationTaskService.State serverState) {
      // Requires a non-null location. Running only when not searching and accuracy is not above
      // the limit. NaN accuracy counts as Running.
      return !serverState.isSearching && !(serverState.location.accuracy > this.getAccuracyLimit()) ? Status.Running :  Status.Searching;
    }

    void shutdown() {
        this.log.d("Shutting down");
        // Completes only once. clear() keeps the composite usable, so disposables tracked
        // afterwards are held rather than disposed.
        if (!this.publishControl.hasComplete())
            this.publishControl.onComplete();
        this.disposables.clear();
    }

    // ---------------------------------------------------------------------------------------------

    LocationTaskImpl(Class<TState> stateClass, LocationTaskService service, ILogger log) {
        this.service = service;
        this.stateClass = stateClass;
        this.log = log;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Defines method that tasks use to communicate with the underlying location service.
     */
    interface LocationTaskService {
        Observable<State> getUpdates();
        Observable<HeadingState> getHeadingUpdates();
        void finishTask(LocationTaskImpl task);

        /**
         * time is mutable while location and isSearching are fixed.
         */
        public static class State {
            public final LocationPoint location;
            public final boolean isSearching;
            public long time;

            public State(LocationPoint location, boolean isSearching, long time) {
                this.location = location;
                this.isSearching = isSearching;
                this.time = time;
            }
        }
    }

}
