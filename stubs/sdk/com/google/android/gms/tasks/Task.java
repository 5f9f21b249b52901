package com.google.android.gms.tasks;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: the result of an asynchronous call, complete when it is made. */
public final class Task<T> {
    private final T result;
    private final boolean successful;

    private Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public static <T> Task<T> failed() {
        return new Task<>(null, false);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(android.app.Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
