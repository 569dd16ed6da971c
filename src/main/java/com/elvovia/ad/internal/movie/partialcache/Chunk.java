package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

/**
 * One video sample of a partly cached movie: its bytes (length-prefixed NAL units), its
 * presentation time and its MediaCodec buffer flags.
 */
public final class Chunk {
    @NonNull
    public final byte[] data;
    public final int offset;
    public final int length;
    public final long presentationTimeUs;
    public final int flags;
    // Set when the flags carry BUFFER_FLAG_END_OF_STREAM: the last chunk of the movie.
    public final boolean endOfStream;

    /**
     * The array is kept as given; offset and length mark the sample within it.
     */
    public Chunk(@NonNull byte[] data, int offset, int length, long presentationTimeUs, int flags) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
        // Worked out once from the flags; flags are also kept whole for the codec.
        this.endOfStream = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    // a key frame can be decoded on its own.
    public boolean isKeyFrame() {
        // A chunk without this flag needs the frames before it.
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }
}
