/*
 * A Result without a value. succeed and fail are the only ways to build one, and both leave value
 * null. fail takes an AdError or wraps an ErrorCode.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// 値を持たない成否の結果。
public final class VoidResult extends Result<Void> {
    private VoidResult(boolean success, AdError error) {
        super(success, error, null);
    }

    public static VoidResult succeed() {
        return new VoidResult(true, null);
    }

    public static VoidResult fail(AdError error) {
        return new VoidResult(false, error);
    }

    public static VoidResult fail(ErrorCode errorCode) {
        return fail(new AdError(errorCode));
    }
}
