package com.elvovia.ad.internal.movie.partialcache;

import androidx.annotation.Nullable;

/**
 * The audio samples of a movie, in decoding order, as far as they have been cached.
 */
public interface SampleSource {
    /**
     * Takes the next sample, or returns null when it is not cached yet.
     */
    @Nullable
    Sample poll();
}
