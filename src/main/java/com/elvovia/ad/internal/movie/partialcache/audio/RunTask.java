/*
 * Runs the given runnable when the task executes.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class RunTask implements HandlerTask {
    final AudioDecoder decoder;
    final Runnable runnable;

    @Override
    public final void execute(final Object o) {
        this.runnable.run();
    }

    public RunTask(final AudioDecoder decoder, final Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
