/*
 * Stand-in for Google Play services' Task (play-services-tasks, an AAR that Maven can't put on a
 * class path). A Task is pending, or done with a result or an exception. Listeners run once, on the
 * main looper, when it is done: complete listeners always, success or failure listeners by outcome.
 * Stand-ins finish their tasks with setResult/setException.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /** A task that is done on the main looper with the given result. */
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(result));
        return task;
    }

    /** A task that fails on the main looper with the given exception. */
    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setException(e));
        return task;
    }

    public void setResult(TResult result) {
        finish(result, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private synchronized void finish(TResult result, Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result;
        this.exception = e;
        complete = true;
        for (Runnable r : waiting) post(r);
        waiting.clear();
    }

    private synchronized void whenDone(Runnable r) {
        if (complete) post(r); else waiting.add(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isComplete() { return complete; }

    public boolean isSuccessful() { return complete && exception == null; }

    public TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() { return exception; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenDone(() -> listener.onComplete(this));
        return this;
    }

    /** Activity-scoped: dropped when the activity is finishing by the time the task is done. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        whenDone(() -> { if (!activity.isFinishing()) listener.onComplete(this); });
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenDone(() -> { if (exception == null) listener.onSuccess(result); });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenDone(() -> { if (exception != null) listener.onFailure(exception); });
        return this;
    }
}
