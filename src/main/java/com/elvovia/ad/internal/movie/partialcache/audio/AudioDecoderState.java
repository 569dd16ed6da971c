/*
 * Shared mutable state of AudioDecoder, passed to each task run on its handler: the codec and
 * track, the sample queue with its end-of-stream flags, and the two waiting callbacks with the
 * target time for pendingCallback.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;
import android.media.MediaCodec;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.Sample;

import java.util.ArrayDeque;

public final class AudioDecoderState {
    @Nullable
    MediaCodec codec;
    public ArrayDeque<Sample> queue;
    @Nullable
    Runnable pendingCallback;
    long pendingTarget;
    @Nullable
    Runnable pendingOnDrained;
    AudioTrack audioTrack;
    final long maxBufferUs;
    boolean endOfStream;
    // Set once the end-of-stream sample is in the codec, until the codec is flushed.
    boolean endOfStreamFed;
    public boolean prepared;
    public long baseTimestamp;

    /**
     * Full once the end of stream is queued, or when the queue spans more than maxBufferUs: a head
     * at 1000000 and a tail at 1600000 span 600000, above a limit of 500000; an empty queue
     * without end of stream is never full.
     */
    final boolean isFull() {
        return this.endOfStream || (!this.queue.isEmpty() && this.queue.peekLast().timestamp - this.queue.peekFirst().timestamp > this.maxBufferUs);
    }

    AudioDecoderState(final long maxBufferUs) {
        this.queue = new ArrayDeque<Sample>();
        this.prepared = false;
        this.maxBufferUs = maxBufferUs;
    }
}
