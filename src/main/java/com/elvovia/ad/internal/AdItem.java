package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdInfo;

/**
 * One ad handed out by the loader, with the ad info it was built from.
 */
public final class AdItem {
    @NonNull
    public final AdInfo adInfo;

    public AdItem(@NonNull AdInfo adInfo) {
        // HttpRequest.forAdItem holds the item weakly and reaches the info through it.
        this.adInfo = adInfo;
    }
}
