package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;
import com.elvovia.ad.internal.movie.partialcache.Chunk;

// flush the codec and put the samples already fed to it back into the pending queue.
public final class VideoDecoder$4 implements HandlerTask {
    final VideoDecoder decoder;
    final Runnable callback;

    @Override
    public final void execute(Object arg) {
        DecoderState decoderState = (DecoderState)arg;
        if (decoderState.codec != null) {
            decoderState.codec.flush();
            decoderState.pendingOutputs.clear();
            SampleQueue sampleQueue = decoderState.inputQueue;
            // Moves the chunks back in their original order, ahead of chunks not yet fed, so
            // decoding can resume from the buffered key frame.
            while (!sampleQueue.buffered.isEmpty()) {
                Chunk chunk = sampleQueue.buffered.pollLast();
                sampleQueue.pending.addFirst(chunk);
            }
        }
        callback.run();
    }

    public VideoDecoder$4(VideoDecoder decoder, Runnable callback) {
        this.decoder = decoder;
        this.callback = callback;
    }
}
