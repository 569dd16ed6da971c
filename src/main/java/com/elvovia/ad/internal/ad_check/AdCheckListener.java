/*
 * Callback for an ad check: it receives either a non-null result or an error code.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;

public interface AdCheckListener {
    void onAdCheckResult(@NonNull AdCheckResult adCheckResult);
    void onError(ErrorCode errorCode);
}
