package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;

import com.elvovia.ad.internal.movie.partialcache.DataRequestListener;
import com.elvovia.ad.internal.handler.HandlerTask;
import com.elvovia.ad.internal.util.NoOpRunnable;

// render decoded output up to the target time, and release the codec at the end of the stream.
public final class VideoDecoder$10 implements HandlerTask {
    final VideoDecoder decoder;
    final VideoDecoder.ReleaseListener releaseListener;
    final DataRequestListener dataRequestListener;
    final long targetOffsetUs;

    public VideoDecoder$10(VideoDecoder decoder, VideoDecoder.ReleaseListener releaseListener, DataRequestListener dataRequestListener, long targetOffsetUs, int finalTimeUs) {
        this.decoder = decoder;
        this.releaseListener = releaseListener;
        this.dataRequestListener = dataRequestListener;
        this.targetOffsetUs = targetOffsetUs;
        this.finalTimeUs = finalTimeUs;
    }

    @Override
    public final void execute(Object arg) {
        DecoderState state = (DecoderState)arg;
        // Frames earlier than this time are due for rendering.
        long minTargetTime = state.seekBaseTimeUs + targetOffsetUs;

        if (state.codec == null) {
            this.releaseCodec(state);
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 0);
        // Only one output is taken per call; a follow-up task keeps the input side fed.
        if (outputBufferIndex >= 0) {
            state.pendingOutputs.add(new DecoderState.OutputBuffer(outputBufferIndex, bufferInfo));
            decoder.post(new VideoDecoder$8(decoder, NoOpRunnable.INSTANCE));
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Indexes held from before the change are no longer valid.
            state.pendingOutputs.clear();
        }

        boolean isCompleted = false;
        if (state.endOfStream) {
            // Done when the head output is the empty end-of-stream buffer: until it comes out, the
            // frames are still inside the codec.
            if (!state.pendingOutputs.isEmpty() && state.pendingOutputs.peek().info.size <= 0) {
                isCompleted = true;
            }
        }
        // At most one frame is rendered per call, and only the earliest one.
        this.releaseOutputsUpTo(state, minTargetTime);
        if (isCompleted) {
            // Reports the final time as the output time before the codec is released.
            state.outputTimeUs = finalTimeUs;
            this.releaseCodec(state);
            return;
        }

        // Asks for more data only when the decoder is starved: no output is waiting and the input
        // lags the target.
        if (!state.endOfStream && state.pendingOutputs.isEmpty() && state.lastInputTimeUs < minTargetTime) {
            dataRequestListener.onDataRequired();
        }
        return;
    }

    final int finalTimeUs;

    private void releaseCodec(DecoderState state) {
        boolean firstRelease = false;
        if (state.codec != null) {
            firstRelease = true;
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
        // firstRelease is false when the codec was already gone, so the listener can tell a repeat
        // call from a real release.
        this.releaseListener.onRelease(firstRelease);
    }

    private static void releaseOutputsUpTo(DecoderState state, long minOutputTimeUs) {
        if (!state.pendingOutputs.isEmpty()) {
            DecoderState.OutputBuffer outputBuffer = state.pendingOutputs.peek();
                if (!state.endOfStream || outputBuffer.info.size > 0) {
                    if (outputBuffer.info.presentationTimeUs < minOutputTimeUs) {
                        outputBuffer = state.pendingOutputs.remove();
                        state.codec.releaseOutputBuffer(outputBuffer.bufferIndex, true);
                        state.outputTimeUs = outputBuffer.info.presentationTimeUs;
                        state.lastRenderedTimeUs = outputBuffer.info.presentationTimeUs;
                        state.inputQueue.releaseUpTo(state.lastRenderedTimeUs);
                }
            }
        }
    }
}
