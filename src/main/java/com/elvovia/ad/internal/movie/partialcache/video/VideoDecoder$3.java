package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

// continue the pending operation: a seek, a drain, or plain decoding.
public final class VideoDecoder$3 implements HandlerTask {
    final VideoDecoder decoder;

    @Override
    public final void execute(Object arg) {
        DecoderState state = (DecoderState)arg;
        if (state.codec != null) {
            // A seek in progress takes priority over a drain, and a drain over normal feeding.
            if (state.onSeekComplete != null) {
                VideoDecoder.fastForward(decoder, state);
                return;
            }
            if (state.onDrainComplete != null) {
                decoder.feedSamples(state);
                VideoDecoder.runDrainCallbackIfReady(state);
                return;
            }
            decoder.feedAndQueue(state);
        }
    }

    public VideoDecoder$3(VideoDecoder decoder) {
        this.decoder = decoder;
    }
}
