package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;

import java.util.List;

/**
 * An ad as the server describes it: all its resource files, the main creative and its kind.
 * A progressive movie carries its movie info; other ads have none.
 */
public final class AdInfo {
    /**
     * What is known of a progressively loaded movie before it is loaded.
     */
    public static final class MovieInfo {
        // size in bytes of the whole movie file
        public final int totalSize;

        public MovieInfo(int totalSize) {
            // An int, so a movie can be described only up to 2,147,483,647 bytes.
            this.totalSize = totalSize;
        }
    }

    @NonNull
    public final List<Ad> ads;
    @NonNull
    public final Ad ad;
    @NonNull
    public final CreativeType creativeType;
    @Nullable
    public final MovieInfo movieInfo;

    public AdInfo(@NonNull List<Ad> ads, @NonNull Ad ad, @NonNull CreativeType creativeType,
                  @Nullable MovieInfo movieInfo) {
        this.ads = ads;
        this.ad = ad;
        this.creativeType = creativeType;
        this.movieInfo = movieInfo;
    }

    // true when the movie is played while it loads, so movieInfo is set
    public final boolean isProgressive() {
        // This is decided by movieInfo alone; creativeType is not looked at.
        return movieInfo != null;
    }
}
