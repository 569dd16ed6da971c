package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.PriorityQueue;

// Class that represents the current state of the video decoder.
// Objects are managed exclusively by one VideoDecoder instance.
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class DecoderState {
    // null == decoder is not alive.
     @Nullable
    MediaCodec codec;

    // Samples fed to this media codec and its buffering status.
    public SampleQueue inputQueue;

    /**
     * Decoded output buffers, ordered by presentation time.
     */
    final PriorityQueue<OutputBuffer> pendingOutputs;
    /**
     * Set once a chunk flagged as end of stream has been moved from the source into the input
     * queue; after that no more chunks are polled from the source.
     */
    boolean endOfStream;
    long lastInputTimeUs;   // presentationTimeUs of the latest sample queued as input.
    long lastRenderedTimeUs;  // presentationTimeUs of the latest frame rendered from the decoder
    /**
     * Base for render targets: a render pass aims for frames before seekBaseTimeUs plus its
     * offset. It is reset to the latest output time after a seek and on flush.
     */
    long seekBaseTimeUs;
    long seekTargetUs;
    /**
     * Set while a seek is in progress; it is run once and then cleared.
     */
    @Nullable
    Runnable onSeekComplete;
    /**
     * Set while a drain is in progress; it must be non-null whenever runDrainCallbackIfReady runs,
     * because that method calls it without a check.
     */
    @Nullable
    Runnable onDrainComplete;
    public long outputTimeUs;

    /**
     * Orders decoded outputs so that the earliest presentation time is at the head of
     * pendingOutputs.
     */
    static final class OutputBuffer implements Comparable {
        final int bufferIndex;
        final MediaCodec.BufferInfo info;

        OutputBuffer(int bufferIndex, MediaCodec.BufferInfo info) {
            this.bufferIndex = bufferIndex;
            this.info = info;
        }

        @Override
        public final int compareTo(@NonNull Object o) {
            OutputBuffer other = (OutputBuffer) o;
            // a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
            long diff = this.info.presentationTimeUs - other.info.presentationTimeUs;
            // The cast to int keeps only the low 32 bits, so the order holds only while two times
            // differ by less than about 2147 seconds.
            return (int)(diff);
        }
    }

    DecoderState(long samplesSpanUs) {
        this.inputQueue = new SampleQueue(samplesSpanUs);
        this.pendingOutputs = new PriorityQueue<>();
        this.lastInputTimeUs = 0;
        this.lastRenderedTimeUs = 0;
    }
}
