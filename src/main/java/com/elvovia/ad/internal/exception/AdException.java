package com.elvovia.ad.internal.exception;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;

/**
 * Thrown when a wire value has no matching constant; carries the code and the unknown value.
 */
public class AdException extends Exception {
    @NonNull
    public final ErrorCode errorCode;
    public final int value;

    public AdException(@NonNull ErrorCode errorCode, int value) {
        // The message reads as code and value; an unknown value 7 gives the code's name followed
        // by ": 7".
        super(errorCode + ": " + value);
        this.errorCode = errorCode;
        this.value = value;
    }
}
