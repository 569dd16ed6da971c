/*
 * Ad check response types, each with a fixed integer code.
 */
package com.elvovia.ad.internal.ad_check;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

public enum AdCheckResponseType {
    SHOW_NEW_AD(1), SHOW_CACHED_AD(2), NOT_SHOW(3);

    public final int code;

    AdCheckResponseType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. For example, code 2 returns SHOW_CACHED_AD, while 0 or 4 throw
     * AdException with ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE and the unmatched code.
     */
    public static AdCheckResponseType fromCode(int code) throws AdException {
        for (AdCheckResponseType type : AdCheckResponseType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new AdException(ErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE, code);
    }
}
