package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.partialcache.Chunk;

import java.util.ArrayDeque;

/**
 * Holds the samples for one codec: they move from pending to buffered as they are queued as input.
 * Buffered samples are kept so they can be fed again after a flush.
 */
public final class SampleQueue {
    // samples waiting to be fed to media codec.
    @NonNull ArrayDeque<Chunk> pending;
    // the samples that are already fed to media codec.
    @NonNull ArrayDeque<Chunk> buffered;
    // the maximum amount of media in the buffer, as measured in presentation time.
    final long maxSpanUs;
    // presentation time up to which buffered samples have been released.
    // this should only be updated by 'releaseUpTo' method
    public long releasedTimeUs;
    // presentation time of the latest key frame taken from the queue.
    private long seekTimeUs;

    SampleQueue(long maxSpanUs) {
        this.pending = new ArrayDeque<>();
        this.buffered = new ArrayDeque<>();
        this.maxSpanUs = maxSpanUs;
        this.releasedTimeUs = 0;
        this.seekTimeUs = 0;
    }

    // take the next pending chunk and keep it as buffered.
    // return null if there are no input samples pending.
    @Nullable
    final Chunk takeNext() {
        Chunk chunk = pending.pollFirst();
        if (chunk == null) { return null; }
        // Tracks the latest key frame handed to the codec, because decoding can only restart from
        // a key frame.
        if (chunk.isKeyFrame()) { seekTimeUs = chunk.presentationTimeUs; }
        buffered.addLast(chunk);
        return chunk;
    }

    // once 'timeUs' reaches the latest key frame, remove buffered samples before that key frame.
    final void releaseUpTo(long timeUs) {
        // Nothing to release if this key frame was already the release point, or if playback has
        // not yet reached it.
        if (seekTimeUs == releasedTimeUs || seekTimeUs > timeUs) { return; }
        // Samples before the key frame are no longer needed to rebuild frames from that key frame
        // onward. For example, with key frames at 0 and 2000000 and timeUs at 2100000, every
        // sample before 2000000 is dropped.
        while (!buffered.isEmpty() && buffered.peekFirst().presentationTimeUs < seekTimeUs) {
            buffered.pollFirst();
        }
        releasedTimeUs = seekTimeUs;
    }

    final void add(@NonNull Chunk chunk) {
        pending.addLast(chunk);
    }

    final boolean hasPending() {
        return !pending.isEmpty();
    }

    // time span of pending samples exceeds maxSpanUs.
    final boolean isOverSpan() {
        // Measured from first to last pending sample; with a 1000000 span, samples at 0 and
        // 1500000 make it true.
        return !pending.isEmpty() && pending.peekLast().presentationTimeUs - pending.peekFirst().presentationTimeUs > maxSpanUs;
    }
}
