package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import org.welvavio.compatibility.ILogger;

/**
 * This class controls the lifecycle for a channel to subscribe to location updates. The owner can influence it by calling
 * {@link #setContinuous(boolean)}. It automatically decides when the task should auto-terminate. -- TEMP and CONTINUOUS are the
 * primary inputs to the task. TEMP says that the task will run until the specified expiry. CONTINUOUS says that it will
 * run until the owner unsubscribes. SUPPORTING says that the task is being used by another task so it should own the
 * actual subscription, but it should be deleted if there is no other reason for it to be running.
 *
 * TEMP and CONTINUOUS cannot both be set, SUPPORTING can be combined with either. At least one mode flag must be set.
 *
 * This class can be modified through calls or upstream state changes so examine the states
 * of the instances provided by the update stream to see if the underlying mode is still current.
 */
public class ShowLocationTask extends LocationHeadingTask<ShowLocationTaskState>  {

    /**
     * A TEMP task reports fresh for this many seconds after its timer starts or it is poked. After
     * that it reports stale.
     */
    private final int FRESH_PERIOD_S = 20;
    /**
     * The stale period follows the fresh one. When it ends, a TEMP task that is not supporting
     * finishes, about 30 seconds in all.
     */
    private final int STALE_PERIOD_S = 10;

    /**
     * Mode values are bit flags and may be OR-ed, e.g. TEMP | SUPPORTING = 5.
     */
    static final int RUN_MODE_TEMP = 1;
    static final int RUN_MODE_CONTINUOUS = 2;
    static final int RUN_MODE_SUPPORTING = 4;

    private final Scheduler timerScheduler;
    private final Scheduler timerCallbackThread;

    private boolean isContinuous;
    private boolean isTimed;
    private boolean isSupportingOtherTasks;
    private boolean expiring = false;
    private boolean restarted = true;

    private BehaviorSubject<Object> immediateUpdates = BehaviorSubject.createDefault(new Object());

    private Disposable timerSubscription = null;

    ShowLocationTask(int mode, LocationTaskImpl.LocationTaskService locationService, Scheduler timerCallbackThread, Scheduler timerScheduler, ILogger log) {
        super(ShowLocationTaskState.class, locationService, log);
        // Read from the timer scheduler so the start time and the timers use one clock.
        startTime = timerScheduler.now(TimeUnit.MILLISECONDS);

        isContinuous = (mode & RUN_MODE_CONTINUOUS) > 0;
        isTimed = (mode & RUN_MODE_TEMP) > 0;
        isSupportingOtherTasks = (mode & RUN_MODE_SUPPORTING) > 0;

        this.timerScheduler = timerScheduler;
        this.timerCallbackThread = timerCallbackThread;

        if(isContinuous && isTimed) {
            throw new IllegalArgumentException("Can not be both TEMP and CONTINUOUS");
        }

        // Rejects a mode with none of the three bits set, such as 0 or 8.
        if((mode & (RUN_MODE_TEMP | RUN_MODE_CONTINUOUS | RUN_MODE_SUPPORTING)) == 0) {
            throw new IllegalArgumentException("Must specify at least one initial mode");
        }
    }
    ShowLocationTask(int mode, LocationTaskImpl.LocationTaskService locationService, Scheduler timerCallbackThread, ILogger log) {
        this(mode, locationService, timerCallbackThread, Schedulers.computation(), log);
    }

    public boolean getContinuous() {
        return isContinuous;
    }

    /**
     * Turning continuous on ends TEMP mode and cancels its timer. Turning it off does not bring
     * TEMP back, and poke then finishes the task unless it is still supporting.
     */
    public void setContinuous(boolean continuous) {
        if(isContinuous == continuous) return;
        if(continuous) expiring = false;
        if(isTimed && continuous) {
            isTimed = false;
            expiring = false;
            stopTimer();
        }
        isContinuous = continuous;
        poke();
    }

    private void stopTimer() {
        if(timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void startTimeoutTimer() {
        log.i("Starting location timer");
        // Only one timer may be pending; a new one replaces the old.
        if(timerSubscription != null) timerSubscription.dispose();
        timerSubscription = Observable
                .timer(FRESH_PERIOD_S, TimeUnit.SECONDS, timerScheduler)
                .observeOn(timerCallbackThread)
                .subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                // Pushes a state at once so observers see the change to stale without waiting for
                // a location update.
                expiring = true;
                startStaleTimer();
                immediateUpdates.onNext(new Object());
            }
        });
    }

    private void startStaleTimer() {
        log.i("Starting stale location timer");
        if(timerSubscription != null) timerSubscription.dispose();
        timerSubscription = Observable
                .timer(STALE_PERIOD_S, TimeUnit.SECONDS, timerScheduler)
                .observeOn(timerCallbackThread)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Clearing isTimed and the timer keeps buildUpdateStream and poke from
                        // starting another. A supporting task keeps running in its remaining mode.
                        timerSubscription.dispose();
                        timerSubscription = null;
                        isTimed = false;
                        if(!isSupportingOtherTasks) {
                            finish();
                        }
                    }
                });
    }


    @Override
    protected Observable<ShowLocationTaskState> buildUpdateStream() {
        // immediateUpdates starts with a value, so combineLatest emits with the first location
        // state. Later ticks re-emit the latest location state with the current mode.
        return Observable.combineLatest(super.buildUpdateStream(), immediateUpdates, new BiFunction<ShowLocationTaskState, Object, ShowLocationTaskState>() {
            @Override
            public ShowLocationTaskState apply(ShowLocationTaskState locationUpdate, Object tick) {
                ShowLocationTaskState nextState = locationUpdate.copyTo(new ShowLocationTaskState());

                // Searching is always stale. Expiry marks a task stale only when it is not
                // supporting others.
                nextState.freshness = (locationUpdate.status == LocationTask.Status.Searching || (!isSupportingOtherTasks && expiring) ? "stale" : "fresh");
                nextState.restarted = restarted;
                nextState.continuous = getContinuous();

                // The timeout starts with the first emitted state, not at construction.
                if(isTimed && timerSubscription == null) {
                    startTimeoutTimer();
                }

                // Cleared after copying, so the first Running state still reports restarted as
                // true.
                if(locationUpdate.status == LocationTask.Status.Running) {
                    restarted = false;
                }

                return nextState;
            }
        });
    }

    boolean isSupportingOtherTasks() {
        return isSupportingOtherTasks;
    }

    void setSupportingOtherTasks(boolean supportingOtherTasks) {
        // Turning supporting on marks a restart; turning it off keeps the current flag.
        updateTask(supportingOtherTasks, supportingOtherTasks || restarted);
    }

    private void updateTask(boolean isSupportingOtherTasks, boolean restarting) {
        restarted = restarting;
        boolean dirty = restarting;
        if(isSupportingOtherTasks != this.isSupportingOtherTasks) {
            dirty = true;
            this.isSupportingOtherTasks = isSupportingOtherTasks;
        }

        // With no mode left the task finishes and this method emits nothing.
        if(!isContinuous && !isTimed && !this.isSupportingOtherTasks) {
            finish();
            return;
        }

        // Emits only when something changed.
        if(!dirty) return;

        immediateUpdates.onNext(new Object());
    }

    public void poke() {
        // Only a timer already started is reset; otherwise the next emitted state starts it.
        // Resetting also returns an expiring task to fresh.
        if(isTimed && timerSubscription != null) {
            startTimeoutTimer();
            expiring = false;
        }
         updateTask(isSupportingOtherTasks, true);
    }
}
