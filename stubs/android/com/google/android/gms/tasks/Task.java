// Stand-in for Play services' Task (Google's services can't run here): an already completed task whose listeners are called on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        post(null, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        if (!isSuccessful()) {
            post(activity, new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    // Like the real library, a listener tied to an activity is dropped once that activity is gone.
    private static void post(final Activity activity, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || !activity.isDestroyed()) {
                    call.run();
                }
            }
        });
    }
}
