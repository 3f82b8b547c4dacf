/*
 * Common base for screen presenters. It holds the app, the view, the main-thread scheduler and a
 * logger, and it handles the shared actions. onBackgroundThread runs work on the RxJava io
 * scheduler and delivers the result on the main thread, tracking each task in a
 * CompositeDisposable that destroy clears. A stack of waiting dialogs keyed by tag lets dismissing
 * the top dialog bring back the one below it. cleanup nulls the view, so callbacks that arrive
 * later must check view before using it.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.MobileApp;

public abstract class BasePresenter<V extends BaseView> {
    protected final MobileApp app;
    /**
     * Not final, because cleanup sets it to null. Main-thread callbacks in subclasses test it
     * before use.
     */
    protected V view;
    protected final Scheduler mainThread;
    protected final ILogger log;
    /**
     * Holds in-flight background tasks and tracked subscriptions. destroy disposes all of them
     * through clear.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    protected MetricReporting metrics;

    class WaitingInfo {
        public final String tag;
        public final String message;
        final String cancelAction;
        final boolean backIsCancel;
        final boolean dismissible;

        WaitingInfo(String tag, String message, String cancelAction, boolean dismissable, boolean backIsCancel) {
            this.tag = tag;
            this.message = message;
            this.cancelAction = cancelAction;
            this.backIsCancel = backIsCancel;
            this.dismissible = dismissable;
        }
    }
    /**
     * Waiting-dialog stack with the newest entry at index 0. showWaiting removes any entry with
     * the same tag first, so each tag appears at most once.
     */
    private ArrayList<WaitingInfo> waitingMessages = new ArrayList<>();

    protected BasePresenter(MobileApp app, V view, Scheduler mainThread, ILogger log) {
        this.app = app;
        this.view = view;
        this.mainThread = mainThread;
        this.log = log;
        this.metrics = app.getComponents().get(MetricReporting.class);
    }

    public void cleanup() {
        view = null;
    }

    public void dispatchAction(String action, String payloadJson, int triggerId) {
        // Any action not listed here is ignored.
        switch(action) {
            case Actions.FINISH:
                view.finish();
                break;
            case Actions.DISMISS_WAITING_DIALOG:
                // The raw payload string is used directly as the dialog tag.
                dismissWaiting(payloadJson);
                break;
            case Actions.ALERT:
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
                view.showAlert(payload.getString("message"));
                break;
        }
    }

    /**
     * WaitingInfo's constructor takes dismissible before backIsCancel, the reverse of this
     * method's parameters. The arguments are passed by matching name, not by position.
     */
    void showWaiting(String tag, String message, String cancelAction, boolean backIsCancel, boolean dismissible) {
        removeWaitingDialog(tag);
        BasePresenter<V>.WaitingInfo info = new WaitingInfo(tag, message, cancelAction,
                dismissible, backIsCancel);
        waitingMessages.add(0, info);
        view.showWaitingWithoutStackControl(info.tag, info.message, info.cancelAction,
                info.backIsCancel, info.dismissible);
    }

    /**
     * The top entry is remembered before removal so the view is redrawn only when the top changes.
     * With stack [B, A], dismissing B shows A again. Dismissing A leaves B on screen untouched.
     * Emptying the stack dismisses the dialog.
     */
    void dismissWaiting(String tag) {
        WaitingInfo top = waitingMessages.size() == 0? null: waitingMessages.get(0);
        removeWaitingDialog(tag);
        if (view != null) {
            if (waitingMessages.size() == 0) {
                view.dismissWaiting();
            } else if (waitingMessages.get(0) != top) {
                WaitingInfo info = waitingMessages.get(0);
                view.showWaitingWithoutStackControl(info.tag, info.message, info.cancelAction,
                        info.backIsCancel, info.dismissible);
            }
        }
    }

    private void removeWaitingDialog(String tag) {
        // The i-- after a removal re-checks the element that shifted into index i, so no match is
        // skipped.
        for (int i = 0; i < waitingMessages.size(); i++) {
            if (waitingMessages.get(i).tag.equals(tag)) {
                waitingMessages.remove(i);
                i--;
            }
        }
    }


    /**
     * Reports the error to metrics, then rethrows it if it is an Exception. In RxJava 2 an
     * exception thrown from an error consumer is passed on to RxJavaPlugins.onError.
     */
    private final Consumer<? super Throwable> defaultErrorHandler = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            app.getComponents().get(MetricReporting.class).logException(throwable);
            if (throwable instanceof Exception) {
                throw (Exception)throwable;
            }
        }
    };

    /**
     * TaskContainer lets the success lambda refer to the disposable that subscribe returns. On
     * success the task removes itself from disposables and is disposed. After an error it stays in
     * disposables until destroy.
     */
    protected <T> void onBackgroundThread(Callable<T> backgroundPart, Consumer<T> uiPart) {
        TaskContainer container = new TaskContainer();
        container.task = Flowable
                .fromCallable(backgroundPart)
                .subscribeOn(Schedulers.io())
                .observeOn(mainThread)
                .subscribe((result) -> {
                    uiPart.accept(result);
                    disposables.remove(container.task);
                    container.task.dispose();
                }, defaultErrorHandler);
        disposables.add(container.task);
    }

    /**
     * Sleeps for timeout milliseconds on an io thread, then calls fn on the main thread and
     * ignores its return value.
     */
    protected void setTimeout(Callable<Object> fn, int timeout) {
        onBackgroundThread(() -> {
            Thread.sleep(timeout);
            return new Object();
        }, object -> fn.call());
    }

    void trackSubscription(Disposable subscription) {
        disposables.add(subscription);
    }

    /**
     * Drops the first and last characters, so a quoted string such as "abc" becomes abc. The input
     * needs at least two characters.
     */
    String unpackJsonString(String stringJson) {
        return stringJson.substring(1, stringJson.length() - 1);
    }

    public void destroy() {
        disposables.clear();
    }

    /**
     * Action names shared by every presenter. Subclass Actions classes extend this class, so these
     * names are available alongside their own.
     */
    public static class Actions {
        static final String ALERT = "alert";
        public static final String START = "start";
        public static final String SUSPEND = "suspend";
        public static final String RESUME = "resume";
        public static final String FINISH = "finish";
        public static final String DISMISS_WAITING_DIALOG = "dismiss_waiting_dialog";
        public static final String WEB_FINISHED = "web:finished";

        public static final String CAMERA_PERMISSION_GRANTED = "camera/permission_granted";
        public static final String LOCATION_PERMISSION_GRANTED = "location:permission_granted";
    }
}
