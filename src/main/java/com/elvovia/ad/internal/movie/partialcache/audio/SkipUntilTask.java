/*
 * Drops queued samples whose timestamp is before baseTimestamp + duration, refilling the queue
 * once first. Example: base 2000000 and duration 500000 drop everything before 2500000.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class SkipUntilTask implements HandlerTask {
    final AudioDecoder decoder;
    final long duration;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.codec == null) {
            return;
        }
        final long targetTime = audioDecoderState.baseTimestamp + this.duration;
        this.decoder.fillQueue(audioDecoderState);
        while (!audioDecoderState.queue.isEmpty() && audioDecoderState.queue.peekFirst().timestamp < targetTime) {
            // Dropping the end-of-stream sample ends the skip; endOfStream stays set, so the drain
            // loop treats playback as over.
            if (audioDecoderState.queue.pollFirst().endOfStream) {
                return;
            }
        }
    }

    public SkipUntilTask(final AudioDecoder decoder, final long duration) {
        this.decoder = decoder;
        this.duration = duration;
    }
}
