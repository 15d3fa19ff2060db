/*
 * Stand-in for the channel SDK's task type (the in-app purchase client answers with it). Every
 * task here is already complete when it is handed out, so a listener runs at once on the thread
 * that adds it.
 */
package com.huawei.hmf.tasks;

/**
 * The HMS Task also offers getResult, getException, isSuccessful and isComplete, which this stub
 * lacks.
 */
public final class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
