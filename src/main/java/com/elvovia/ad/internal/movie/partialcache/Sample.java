package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

/**
 * One audio sample of a partly cached movie: its encoded bytes, its timestamp in microseconds and
 * its MediaCodec buffer flags.
 */
public final class Sample {
    @NonNull
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timestamp;
    public final int flags;
    // Set when the flags carry BUFFER_FLAG_END_OF_STREAM: the last sample of the movie.
    public final boolean endOfStream;

    /**
     * The array is kept as given; offset and size mark the sample within it.
     */
    public Sample(@NonNull byte[] data, int offset, int size, long timestamp, int flags) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timestamp = timestamp;
        this.flags = flags;
        // The same test as Chunk's, so audio and video both end on the codec's own flag.
        this.endOfStream = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
