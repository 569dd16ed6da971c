package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.Nullable;

/**
 * The video samples of a movie, in decoding order, as far as they have been cached.
 */
public interface PartialCache {
    /**
     * Takes the next chunk, or returns null when it is not cached yet.
     */
    @Nullable
    Chunk pollChunk();
}
