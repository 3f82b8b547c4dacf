/*
 * Holds one RxJava Disposable in a mutable public field.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.disposables.Disposable;

public class TaskContainer {
    public Disposable task;
}
