/*
 * Helpers that install a process-wide RxJava error handler and run a Callable on one scheduler
 * while delivering its result on another. Each run is tracked in a CompositeDisposable from
 * subscription until it completes or fails, so disposing the container cancels pending work.
 * Errors from a run go to a caller-supplied consumer, or, in the metrics overload, to a handler
 * that logs them to MetricReporting when it is non-null.
 */
package org.welvavio.reactive;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.welvavio.compatibility.MetricReporting;

public class RxUtil {

    public static void setupGlobalErrorHandler(Consumer<Throwable> errorHandler) {
        if (errorHandler == null) {
            errorHandler = new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) {
                    if (e instanceof UndeliverableException) {
                        // Unwraps UndeliverableException so the checks below test the error that
                        // could not be delivered.
                        e = e.getCause();
                    }
                    // Network errors and interruptions are ignored; anything else goes to the thread's handler
                    if ((e instanceof IOException) || (e instanceof SocketException)) {
                        return;
                    }
                    if ((e instanceof InterruptedException) || (e.getCause() != null && e.getCause() instanceof InterruptedException)) {
                        return;
                    }
                    // Other errors are passed to the current thread's uncaught exception handler
                    // rather than swallowed.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            };
        }
        RxJavaPlugins.setErrorHandler(errorHandler);
    }

    public static <T> void DoAsync(final CompositeDisposable taskContainer, Scheduler asyncScheduler, Scheduler callbackScheduler, final Callable<T> asyncTask, Consumer<T> callback, Consumer<Throwable> nonFatalErrorHandler) {
        // Emitting a single placeholder value lets map run the Callable on asyncScheduler, while
        // observeOn moves both callback and nonFatalErrorHandler onto callbackScheduler.
        Observable.just(1)
            .subscribeOn(asyncScheduler)
            .map(new Function<Integer, T>() {
                @Override
                public T apply(Integer integer) throws Exception {
                    return asyncTask.call();
                }
            })
            .observeOn(callbackScheduler)
            .doOnNext(callback)
            .doOnError(nonFatalErrorHandler)
            .subscribeWith(new DisposableObserver<T>() {
                @Override
                protected void onStart() {
                    // Runs on subscription, before any item or terminal event can arrive.
                    taskContainer.add(this);
                }

                // The result is already consumed by the doOnNext callback upstream, so nothing is
                // needed here.
                @Override
                public void onNext(T value) {}

                @Override
                public void onError(Throwable t) {
                    // Removing on termination keeps the container from holding finished runs;
                    // CompositeDisposable.remove also disposes this observer.
                    taskContainer.remove(this);
                }

                @Override
                public void onComplete() {
                    taskContainer.remove(this);
                }
            });
    }

    public static <T> void DoAsync(final CompositeDisposable taskContainer, final MetricReporting metrics, Scheduler asyncScheduler, Scheduler callbackScheduler, final Callable<T> asyncTask, Consumer<T> callback) {
        DoAsync(taskContainer, asyncScheduler, callbackScheduler, asyncTask, callback, getNonFatalHandler(metrics));
    }

    /**
     * A null metrics yields a handler that drops every error without logging it.
     */
    public static Consumer<Throwable> getNonFatalHandler(final MetricReporting metrics) {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                MetricReporting metricsLocal = metrics;
                if (metricsLocal != null) {
                    metricsLocal.logException(throwable);
                }
            }
        };
    }
}
