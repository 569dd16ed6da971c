/*
 * Immutable outcome of an ad check: a response type plus an optional ad info and an optional
 * cached ad. The constructor only stores them and does not check which are set for a given type.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.ad.CachedAd;

public final class AdCheckResult {
    @NonNull
    public final AdCheckResponseType responseType;

    @Nullable
    public final AdInfo ad;

    @Nullable
    public final CachedAd cachedAd;

    public AdCheckResult(@NonNull AdCheckResponseType responseType, @Nullable AdInfo ad,
                         @Nullable CachedAd cachedAd) {
        this.responseType = responseType;
        this.ad = ad;
        this.cachedAd = cachedAd;
    }
}
