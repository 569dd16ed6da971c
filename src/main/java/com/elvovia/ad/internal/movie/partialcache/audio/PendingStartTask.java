/*
 * Registers runnable to run once the queued audio reaches target, then tries straight away through
 * drainPending. Without a codec the runnable runs at once and nothing is registered.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class PendingStartTask implements HandlerTask {
    final AudioDecoder decoder;
    final Runnable runnable;
    final long target;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.codec == null) {
            this.runnable.run();
            return;
        }
        audioDecoderState.pendingCallback = this.runnable;
        audioDecoderState.pendingTarget = this.target;
        AudioDecoder.drainPending(this.decoder, audioDecoderState);
    }

    public PendingStartTask(final AudioDecoder decoder, final Runnable runnable, final long target) {
        this.decoder = decoder;
        this.runnable = runnable;
        this.target = target;
    }
}
