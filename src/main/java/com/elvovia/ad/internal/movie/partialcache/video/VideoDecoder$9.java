package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

/**
 * Stops and releases the codec; it is safe to call again once the codec is null.
 */
public final class VideoDecoder$9 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {
        DecoderState decoderState = (DecoderState)arg;
        if (decoderState.codec != null) {
            decoderState.codec.stop();
            decoderState.codec.release();
            decoderState.codec = null;
        }
        callback.run();
    }

    public VideoDecoder$9(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
