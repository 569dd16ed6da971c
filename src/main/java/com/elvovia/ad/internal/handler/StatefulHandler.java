package com.elvovia.ad.internal.handler;

import androidx.annotation.NonNull;

/**
 * A SerialHandler whose tasks may also queue their follow-up work through postTask.
 */
public class StatefulHandler<S> extends SerialHandler<S> {

    public StatefulHandler(@NonNull String name, @NonNull S state,
                           @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        super(name, state, exceptionHandler);
    }

    /**
     * Queues the task behind the ones already posted, the same as post; a task running on the
     * thread uses it to continue its work after the others waiting.
     */
    public final void postTask(@NonNull HandlerTask<S> task) {
        // Nothing jumps the queue: follow-up work runs after every task posted before it.
        post(task);
    }
}
