/*
 * Holds a success flag with either a value or an AdError. fromValue builds a success with a null
 * error, and fromError builds a failure with a null value; the ErrorCode overload wraps the code
 * in a new AdError.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// エラーまたは値をもつ
public class Result<T> {
    public boolean success;
    public AdError error;
    public T value;

    protected Result() {
    }

    protected Result(boolean success, AdError error, T value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }

    // エラーを持つResultをつくります。
    public static <T> Result<T> fromError(AdError error) {
        return new Result<>(false, error, null);
    }

    public static <T> Result<T> fromError(ErrorCode errorCode) {
        return fromError(new AdError(errorCode));
    }

    // 成功結果を生成します。
    public static <T> Result<T> fromValue(T v) {
        return new Result<>(true, null, v);
    }
}
