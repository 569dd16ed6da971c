package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.Ccid;

/**
 * An ad kept for a later showing, known by its ccid.
 */
public final class CachedAd {
    @NonNull
    private final Ccid ccid;

    public CachedAd(@NonNull Ccid ccid) {
        this.ccid = ccid;
    }

    @NonNull
    public final Ccid getCcid() {
        // The ccid is fixed at construction and is how the ad is found again.
        return ccid;
    }
}
