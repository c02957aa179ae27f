// Replacement (stubs/) for Firebase Storage's StorageTask: success, failure and progress listeners, told on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class StorageTask<ResultT> {
    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        // A listener added after the task has ended is never called here; Firebase calls it with
        // the result.
        successListeners.add(listener);
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    void progress(ResultT snapshot) {
        for (OnProgressListener<? super ResultT> l : progressListeners) {
            l.onProgress(snapshot);
        }
    }

    void succeed(ResultT result) {
        for (OnSuccessListener<? super ResultT> l : successListeners) {
            l.onSuccess(result);
        }
    }

    void fail(Exception e) {
        for (OnFailureListener l : failureListeners) {
            l.onFailure(e);
        }
    }
}
