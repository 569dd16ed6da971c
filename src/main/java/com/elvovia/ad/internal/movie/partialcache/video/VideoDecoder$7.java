package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

// fill the input buffers with the pending samples.
public final class VideoDecoder$7 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {
        DecoderState decoderState = (DecoderState)arg;
        while (decoderState.inputQueue.hasPending()) {
            // Assumes a live codec; unlike the other tasks, a null codec is not checked here.
            int inputBufferIndex = decoderState.codec.dequeueInputBuffer(0);
            if (inputBufferIndex < 0) { break; }
            VideoDecoder.queueInput(decoderState, inputBufferIndex);
        }
        callback.run();
    }

    public VideoDecoder$7(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
