/*
 * Extends the base task's state stream with the compass heading: each emitted state is paired with
 * the latest heading and receives it as an Integer.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;

import org.welvavio.compatibility.ILogger;

public class LocationHeadingTask<TState extends LocationHeadingTaskState> extends LocationTaskImpl<TState> {

    LocationHeadingTask(Class<TState> stateClass, LocationTaskImpl.LocationTaskService locationService, ILogger logger) {
        super(stateClass, locationService, logger);
    }

    @Override
    protected Observable<TState> buildUpdateStream() {
        // combineLatest emits only after both sides have emitted, so a -1 heading is put first.
        // Location states then flow before any compass reading arrives, with heading set to null.
        return Observable.combineLatest(super.buildUpdateStream(), Observable.just(new HeadingState(-1, 0)).concatWith(service.getHeadingUpdates()), new BiFunction<TState, HeadingState, TState>() {
            @Override
            public TState apply(TState state, HeadingState heading) {
                state.heading = heading == null || heading.value == -1 ? null : heading.value;
                return state;
            }
        });
    }
}
