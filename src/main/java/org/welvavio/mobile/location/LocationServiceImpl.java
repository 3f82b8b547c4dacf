package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Location service that handles all provisioning of GPS location data. Clients
 * can requests several types of services:
 *
 * showLocation - Continually share the user's position via an interactive, self-updating map.
 * shareLocation - Continually share the user's position by sending updates to the server
 * registerMarkerAtLocation - Plops a marker at the user's location at that moment in time
 * shareTrack - Shares the user's movements via an evolving track, which is sent to the server
 */
public class LocationServiceImpl implements LocationService, LocationTaskImpl.LocationTaskService {

    /**
     * Currently executing location tasks. All mutations to this list must be synced.
     */
    private final ArrayList<LocationTaskImpl> tasks = new ArrayList<>();

    /**
     * Notifications for updates to the running service itself (i.e., GPS status updates)
     */
    private final PublishSubject<ServiceUpdate> serviceUpdates = PublishSubject.create();

    /**
     * All tasks that depend on the ShowLocation task running
     */
    private final ArrayList<LocationTask> showLocationTasks = new ArrayList<>();

    /**
     * Locking handle for shutdown functionality.
     */
    private final Object shutdownLock = new Object();

    /**
     * Internal GPS adapter.
     */
    private final NativeLocationAdapter adapter;

    /**
     * Component Map
     */
    private final ComponentMap components;

    /**
     * Current task used for controlling GPS shutdown (keeps the GPS running for a while
     * after all tasks are complete)
     */
    private Disposable shutdownTask = null;

    /**
     *  Logging
     */
    private final ILogger log;
    protected final ILogFactory logFactory;

    /**
     * Scheduler handed to tasks that must run on the main thread.
     */
    private final Scheduler mainThread;

    /**
     * The component map must provide MetricReporting, SQLiteDAO and IAPIClientProvider, because
     * the fault handler and the sharing and recording tasks look them up later.
     */
    public LocationServiceImpl(NativeLocationAdapter adapter, ComponentMap components, Scheduler mainThread, ILogFactory logFactory) {
        this.adapter = adapter;
        this.components = components;
        this.logFactory = logFactory;
        this.mainThread = mainThread;

        this.log = logFactory.getLogger("LocationSvc");
    }

    /**
     * Queries the hardware for the capability
     * @return True if GPS is available, false otherwise.
     */
    @Override
    public boolean hasGps() {
        return this.adapter.hasGps();
    }

    /**
     * Queries the hardware for the capability
     * @return True if a compass is available, false otherwise.
     */
    @Override
    public boolean hasCompass() {
        return this.adapter.hasCompass();
    }

    /**
     * An observable of all state updates outside of heading positions.
     * This will filter any updates if no one is currently listening (this
     * lowers GPS wake time).
     *
     * Note, if the GPS adapter returns an error, the tasks will be shutdown to prevent cascading
     * errors. The user must re-initialize tasks in order to continue.
     */
    @Override
    public Observable<State> getUpdates() {
        // An adapter error runs handleAdapterFault, and the stream then completes empty instead of
        // erroring. Updates are dropped while no task is registered. Each delivered update
        // recomputes the adapter interval, once per subscription.
        return this.adapter.getUpdates()
                .doOnError(this::handleAdapterFault)
                .onErrorResumeNext(Observable.empty())
                .filter(x -> { synchronized(tasks) { return tasks.size() > 0; }})
                .map(x -> (State) x)
                .doOnNext((x) -> updateInterval());
    }

    /**
     * Return all service-related updates (i.e., GPS software updates)
     */
    @Override
    public Observable<ServiceUpdate> getServiceUpdates() {
        return serviceUpdates;
    }

    /**
     * An observable that provides updates for compass position.
     */
    @Override
    public Observable<HeadingState> getHeadingUpdates() {
        // throttleFirst keeps at most one reading per 100 ms. scan emits the first reading
        // unchanged and only smooths from the second on.
        return adapter.getHeadingUpdates()
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .scan(new BiFunction<HeadingState, HeadingState, HeadingState>() {
                    // Exponential moving average in which the previous value keeps 75% weight and
                    // the new reading adds 25%. For example, readings of 359 and 1 average to sin
                    // ≈ 0 and cos ≈ 1, giving 0 rather than 180.
                    final double alpha = 0.75;
                    Double lastSin = null;
                    Double lastCos = null;

                    @Override public HeadingState apply(HeadingState previous, HeadingState current) {
                        // Note, we do heading smoothing in terms of cos + sin instead of direct
                        // heading to deal with 359-1 problem (average = 180 instead of 0)
                        final double sinValue = Math.sin(current.value * Math.PI / 180);
                        final double cosValue = Math.cos(current.value * Math.PI / 180);
                        lastSin = lastSin == null ? sinValue : lastSin * alpha + sinValue * (1 - alpha);
                        lastCos = lastCos == null ? cosValue : lastCos * alpha + cosValue * (1 - alpha);

                        // atan2 yields -180..180 and the int cast truncates toward zero. The next
                        // lines wrap the result into 0..359, so -90 becomes 270.
                        final int newHeading = (int) (Math.atan2(lastSin, lastCos) * 180 / Math.PI);
                        // Midpoint between the last emitted (smoothed) timestamp and the new
                        // reading's timestamp.
                        final long timestamp = (current.timestamp + previous.timestamp) / 2;
                        return new HeadingState((newHeading + 360) % 360, timestamp);
                    }
                });
    }

    /**
     * Gets a collection of tasks that have a given type
     * @param taskType
     * @param <T>
     * @return A collection of matching tasks. If no matches are found, this returns an empty
     *         collection.
     */
    @Override
    public <T extends LocationTask> List<T> getTasks(Class<T> taskType) {
        final ArrayList<T> list = new ArrayList<>();
        // The matches are copied while holding the lock, so callers can iterate them without
        // holding it.
        synchronized (this.tasks) {
            for (LocationTaskImpl t : this.tasks)
                if (taskType.isInstance(t))
                    list.add((T) t);
        }
        return list;
    }

    /**
     * Attempts to find an active singleton task with a given type.
     * @param taskType Type of the singleton task.
     * @return Matching task if found, null otherwise.
     */
    @Override
    public <T extends LocationTask> T getTask(Class<T> taskType) {
        List<T> tasks = this.getTasks(taskType);
        // When several tasks match, the earliest injected one wins.
        return tasks.size() == 0 ? null : tasks.get(0);
    }

    /**
     * Handles GPS adapter fault by shutting down tasks and adding a service-level notification.
     * After this function call completes, the service and adapter are healthy - but all tasks
     * have been terminated.
     */
    private void handleAdapterFault(Throwable error) {
        // Unlike finishTask, this stops the adapter at once. It starts no 30 second timer, sends
        // no GPS_FINISHED, and calls shutdown on each task while the list lock is held.
        components.get(MetricReporting.class).logException(error);

        // Stop the adapter
        this.adapter.stopUpdates();

        // Kill all location-based tasks
        synchronized (this.tasks) {
            for (LocationTaskImpl task : this.tasks)
                task.shutdown();
            this.tasks.clear();
        }
        // Clear all location-dependent tasks
        synchronized (this.showLocationTasks) {
            this.showLocationTasks.clear();
        }

        // Notify all listeners
        this.serviceUpdates.onNext(new ServiceUpdate(
            ServiceUpdateType.GPS_FAULTED,
            "A GPS error occurred. GPS tasks will be stopped."
        ));
    }

    /**
     * Deletes a location task from the managed list of tasks. If no other tasks are running
     * after this task is deleted, the GPS will shut down.
     * @param obj
     */
    @Override
    public void finishTask(LocationTaskImpl obj) {
        // The tasks lock is held for the whole removal. The nested synchronized on tasks below
        // re-enters it on the same thread.
        synchronized (this.tasks) {
            this.tasks.remove(obj);

            // Shutdown show location tasks support if needed
            synchronized (this.showLocationTasks) {
                this.showLocationTasks.remove(obj);
            }
            // This may start a ShowLocationTask through injectTask, which re-acquires the tasks
            // lock on this thread.
            updateShowLocationDependency();

            // Shutdown the GPS (after a 30 second delay. If we get interactions, we
            // cancel the delay and keep running)
            if (this.tasks.size() == 0) {
                // Note that we do NOT stop the services - instead we run them at
                // the minimum interval. This is so that two refreshes in a row don't
                // lead to the GPS turning off and back on again, which takes a lot
                // of time and power.
                this.adapter.startUpdates(this.adapter.getInterval(), false);
                synchronized (this.shutdownLock) {
                    // Only one pending shutdown timer exists at a time. injectTask disposes it
                    // when a new task starts.
                    if (this.shutdownTask == null) {
                        this.shutdownTask = Observable.timer(30, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(x -> this.adapter.stopUpdates());
                    }
                }
                // Listeners receive this while the tasks lock is still held.
                this.serviceUpdates.onNext(new ServiceUpdate(ServiceUpdateType.GPS_FINISHED, null));
            }

            // Otherwise make sure the service interval is still appropriate
            else {
                // Starting from 0 works because gcd(0, x) = x. Intervals of 3000 and 5000 give
                // 1000.
                int interval = 0;
                boolean isPersistent = false;

                synchronized (this.tasks) {
                    for (LocationTaskImpl t : this.tasks) {
                        interval = this.findGreatestDivisor(interval, t.getInterval());
                        isPersistent |= t.isPersistent();
                    }
                }

                this.adapter.startUpdates(interval, isPersistent);
            }
        }

        // Called after removal and outside the lock. It completes the task's update stream and
        // clears its tracked disposables.
        obj.shutdown();
    }

    /**
     * Injects a new location task into the processing queue. If singleton is set and a
     * location task of the same type is already active, this method returns that task
     * instead of adding the new one.
     * @param obj
     * @param singleton
     * @param <TTask>
     * @return
     */
    <TTask extends LocationTaskImpl> TTask injectTask(TTask obj, boolean singleton) {
        // A singleton request returns the first existing task whose class is obj's class or a
        // subclass of it, and obj is discarded. The interval becomes the gcd of obj's interval and
        // those of every task checked before that match.
        log.i("Adding " + obj.getClass().getSimpleName() + " to list of location tasks");
        int interval = obj.getInterval();
        boolean isPersistent = obj.isPersistent();

        // If singleton already exists, throw it away and return the original
        synchronized (this.tasks) {
            for (LocationTaskImpl t : this.tasks) {
                if (singleton && obj.getClass().isInstance(t))
                    return (TTask) t;
                else {
                    interval = this.findGreatestDivisor(interval, t.getInterval());
                    isPersistent |= t.isPersistent();
                }
            }

            this.tasks.add(obj);
        }

        // Handle ShowLocationDependentTask work
        if (obj.getClass().isAnnotationPresent(ShowLocationDependentTask.class)) {
            synchronized (this.showLocationTasks) {
                this.showLocationTasks.add(obj);
            }
            this.updateShowLocationDependency();
        }

        // start runs after the task is in the list, so the service update filter already lets data
        // through.
        if (obj.start()) {
            // If we're presently shutting down the GPS adapter, cancel that.
            synchronized (this.shutdownLock) {
                if (this.shutdownTask != null) {
                    this.shutdownTask.dispose();
                    this.shutdownTask = null;
                }
            }

            this.adapter.startUpdates(interval, isPersistent);
        } else {
            // The task refused to start, so remove it again.
            this.finishTask(obj);
        }

        return obj;
    }

    /**
     * Starts a ShowLocationTask in run mode 4 when any dependent task exists. Once the last
     * dependent task is removed, only the support flag is cleared and the task keeps running.
     */
    private void updateShowLocationDependency() {
        // Lock order is tasks, then showLocationTasks, matching finishTask.
        synchronized (this.tasks) {
        synchronized (this.showLocationTasks) {
            boolean shouldBeRunning = this.showLocationTasks.size() > 0;
            ShowLocationTask showTask = this.getTask(ShowLocationTask.class);
            
            // Start tasks that need it
            if (shouldBeRunning && showTask == null) {
                showTask = this.startShowLocation(4);
            }

            // Tell tasks if we need to be a support task (nice for UI look)
            if (showTask != null)
                showTask.setSupportingOtherTasks(shouldBeRunning);
        }
        }
    }

    /**
     * requestUpdateInterval changes the rate without restarting updates. With no tasks the adapter
     * is left as it is.
     */
    private void updateInterval() {
        synchronized (this.tasks) {
            if (this.tasks.size() == 0)
                return;

            int interval =  this.tasks.get(0).getInterval();
            for (LocationTaskImpl t : this.tasks)
                interval = this.findGreatestDivisor(interval, t.getInterval());

            this.adapter.requestUpdateInterval(interval);
        }
    }

    // this finds the greatest common divisor between the variety of intervals in our
    // location tasks.
    private int findGreatestDivisor(int n1, int n2) {
        while (n2 != 0) {
            int temp = n2;
            n2 = n1 % n2;
            n1 = temp;
        }
        return n1;
    }

    @Override
    public ShowLocationTask startShowLocation(boolean continuous) {
        // Maps to run mode 2 or 1. Mode 4 is reserved for the dependency-driven start.
        return this.startShowLocation(continuous ? 2 : 1);
    }

    private ShowLocationTask startShowLocation(int runMode) {
        return this.injectTask(new ShowLocationTask(runMode, this, mainThread, this.logFactory.getLogger("PositionTask")), false);
    }

    @Override
    public MarkerAtLocationTask startMarkerAtLocation() {
        // An existing marker task is reused rather than started again.
        MarkerAtLocationTask task = this.getTask(MarkerAtLocationTask.class);
        if (task == null) {
            task = this.injectTask(new MarkerAtLocationTask(this, this.logFactory.getLogger("MarkerAtLocationTask")), false);
        }

        return task;
    }

    @Override
    public NavigateTask startNavigation(IJSONObject target, boolean reverse) {
        // Kill exiting navigation task
        final NavigateTask navigateTask = this.getTask(NavigateTask.class);
        if (navigateTask != null)
            navigateTask.finish();

        // Create new navigation task
        return this.injectTask(new NavigateTask(target, reverse, this, log), false);
    }

    @Override
    public RecordingTask startRecording(String mapCode, String name, String color, boolean show) {
        RecordingTask task = this.getTask(RecordingTask.class);
        if (task == null) {
            RecordingTask newTask = new RecordingTask(mapCode, name, color, this, this.components, this.logFactory.getLogger("RecordingTask"));
            task = this.injectTask(newTask, true);
            // Another thread may have injected a recording between the lookup and the injection.
            // The returned task is then that one, and it gets these settings.
            if (newTask != task)
                task.update(mapCode, name, color, show);
        } else {
            task.update(mapCode, name, color, show);
        }
        return task;
    }

    @Override
    public RecordingTask startRecording(TrackRecorder recorder, boolean show) {

        // Kill - in progress recordings
        RecordingTask task = this.getTask(RecordingTask.class);
        if (task != null)
            task.finish();

        return this.injectTask(new RecordingTask(recorder, this, this.components, this.logFactory.getLogger("RecordingTask")), false);
    }

    @Override
    public ShareLocationTask startSharing(String name, String color, String[] recipients) {
        // Kill existing sharing task (only one can run at a time)
        ShareLocationTask task = this.getTask(ShareLocationTask.class);
        if (task != null)
            task.finish();

        SQLiteDAO dao = this.components.get(SQLiteDAO.class);
        // The DAO is opened before the offline account is read.
        dao.open();
        UserAccount offline = dao.getOfflineAccount();
        return this.injectTask(new ShareLocationTask(
                name,
                color,
                recipients,
                offline,
                this.components.get(IAPIClientProvider.class),
                this,
                this.logFactory.getLogger("ShareLocationTask")
        ), true);
    }
}
