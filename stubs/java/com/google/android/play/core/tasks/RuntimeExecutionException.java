// Stand-in (stubs/) for Play Core's RuntimeExecutionException: getResult() of a failed task.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
