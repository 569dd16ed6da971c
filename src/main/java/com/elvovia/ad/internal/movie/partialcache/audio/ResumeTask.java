/*
 * Retries a waiting pending start if one is registered; otherwise it refills the queue and runs
 * the drained callback if the queue is now full.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class ResumeTask implements HandlerTask {
    final AudioDecoder decoder;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.pendingCallback != null) {
            AudioDecoder.drainPending(this.decoder, audioDecoderState);
            return;
        }
        this.decoder.fillQueue(audioDecoderState);
        AudioDecoder.runPendingOnDrained(audioDecoderState);
    }

    public ResumeTask(final AudioDecoder decoder) {
        this.decoder = decoder;
    }
}
