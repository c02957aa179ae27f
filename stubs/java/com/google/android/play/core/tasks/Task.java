// Stand-in (stubs/) for Play Core's Task: a finished result or failure, handed to listeners on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Each task is finished when made, so listeners run on the next main-loop turn; a Play Core task
 * may finish much later.
 */
public class Task<ResultT> {
    private final ResultT result;
    private final Exception failure;

    private Task(ResultT result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception failure) {
        return new Task<>(null, failure);
    }

    public ResultT getResult() {
        if (failure != null) {
            throw new RuntimeExecutionException(failure);
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (failure == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
