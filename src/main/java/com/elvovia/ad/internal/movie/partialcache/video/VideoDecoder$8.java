package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

/**
 * Refills and queues input while a codec exists; the callback runs either way.
 */
final class VideoDecoder$8 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {
        DecoderState decoderState = (DecoderState)arg;
        if (decoderState.codec != null) {
            decoder.feedAndQueue(decoderState);
        }
        callback.run();
    }

    VideoDecoder$8(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
