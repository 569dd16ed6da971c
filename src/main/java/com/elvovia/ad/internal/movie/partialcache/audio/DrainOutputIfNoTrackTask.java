/*
 * Starts the output drain loop only when a codec exists and no track is open, passing false so
 * that the drain creates the track.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class DrainOutputIfNoTrackTask implements HandlerTask {
    final AudioDecoder decoder;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        if (audioDecoderState.codec != null && audioDecoderState.audioTrack == null) {
            AudioDecoder.drainOutput(this.decoder, false);
        }
    }

    public DrainOutputIfNoTrackTask(final AudioDecoder decoder) {
        this.decoder = decoder;
    }
}
