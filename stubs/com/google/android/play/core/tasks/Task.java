// Stand-in for Play in-app review (the Play Store app, a host program, not rebuilt): the play core 1.x API
// that the imports name is not served.
package com.google.android.play.core.tasks;

/**
 * A finished task: a listener added to it is called at once.
 */
public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
