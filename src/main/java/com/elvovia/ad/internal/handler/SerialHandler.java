package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * Runs tasks one at a time, in the order they were posted, on a thread of its own. Only that
 * thread touches the state object, so the state needs no locking.
 */
public class SerialHandler<S> {
    @NonNull
    private final HandlerThread thread;
    @NonNull
    private final Handler handler;
    @NonNull
    private final S state;

    /**
     * Starts the thread at once; an exception thrown by a task goes to exceptionHandler.
     */
    public SerialHandler(@NonNull String name, @NonNull S state,
                         @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        this.state = state;
        this.thread = new HandlerThread(name);
        // Set before start, so even the first task's exception reaches the handler.
        this.thread.setUncaughtExceptionHandler(exceptionHandler);
        this.thread.start();
        // getLooper waits until the started thread has its looper; before start it would return
        // null.
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Queues the task behind the ones already posted.
     */
    public final void post(@NonNull final HandlerTask<S> task) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Every task sees this one state, and only on this thread.
                task.execute(state);
            }
        });
    }
}
