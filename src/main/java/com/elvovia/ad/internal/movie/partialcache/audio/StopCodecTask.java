/*
 * Releases the track, then stops and releases the codec, and runs runnable; both helpers do
 * nothing when their object is already null, so repeat calls are harmless.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.HandlerTask;

public final class StopCodecTask implements HandlerTask {
    final AudioDecoder decoder;
    final Runnable runnable;

    @Override
    public final void execute(final Object o) {
        final AudioDecoderState audioDecoderState = (AudioDecoderState)o;
        AudioDecoder.releaseAudioTrack(audioDecoderState);
        AudioDecoder.stopCodec(audioDecoderState);
        this.runnable.run();
    }

    public StopCodecTask(final AudioDecoder decoder, final Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
