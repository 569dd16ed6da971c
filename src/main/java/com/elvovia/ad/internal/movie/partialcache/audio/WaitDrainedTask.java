/*
 * Registers runnable to run once the queue is full, fills the queue and runs it at once if full;
 * otherwise a later ResumeTask can run it. Without a codec it runs at once.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class WaitDrainedTask implements HandlerTask {
    final AudioDecoder decoder;
    final Runnable runnable;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.codec == null) {
            this.runnable.run();
            return;
        }
        audioDecoderState.pendingOnDrained = this.runnable;
        this.decoder.fillQueue(audioDecoderState);
        AudioDecoder.runPendingOnDrained(audioDecoderState);
    }

    public WaitDrainedTask(final AudioDecoder decoder, final Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
