package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

// flush the codec and drop all queued samples.
public final class VideoDecoder$5 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {

        DecoderState decoderState = (DecoderState)arg;
        if (decoderState.codec != null) {
            decoderState.codec.flush();
            decoderState.pendingOutputs.clear();
            SampleQueue sampleQueue = decoderState.inputQueue;
            // The old queue is dropped along with its samples; only the span limit is kept.
            decoderState.inputQueue = new SampleQueue(sampleQueue.maxSpanUs);
        }
        callback.run();
    }

    public VideoDecoder$5(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
