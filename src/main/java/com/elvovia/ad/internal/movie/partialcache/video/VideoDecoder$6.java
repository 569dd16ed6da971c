package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.HandlerTask;

/**
 * Starts a seek: frames are decoded without rendering until one at or after targetUs appears. If
 * the target is not reached now, VideoDecoder$3 continues it.
 */
public final class VideoDecoder$6 implements HandlerTask {
    final VideoDecoder decoder;
    final long targetUs;
    final Runnable onSeekComplete;

    @Override
    public final void execute(Object arg) {
        DecoderState state = (DecoderState)arg;
        state.seekTargetUs = targetUs;
        state.onSeekComplete = onSeekComplete;
        VideoDecoder.fastForward(decoder, state);
    }

    public VideoDecoder$6(VideoDecoder decoder, long targetUs, Runnable onSeekComplete) {
        this.decoder = decoder;
        this.targetUs = targetUs;
        this.onSeekComplete = onSeekComplete;
    }
}
