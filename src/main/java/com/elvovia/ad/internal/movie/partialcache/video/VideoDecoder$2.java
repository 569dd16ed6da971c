package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

// buffer samples from the source, then run the callback once the stream has ended or the queue spans enough time.
public final class VideoDecoder$2 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {
        DecoderState state = (DecoderState)arg;
        // Stored before feeding so that VideoDecoder$3 can resume the drain if data is short.
        state.onDrainComplete = callback;
        decoder.feedSamples(state);
        VideoDecoder.runDrainCallbackIfReady(state);
    }

    public VideoDecoder$2(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
