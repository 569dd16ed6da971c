package com.elvovia.ad.internal.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;

/**
 * A media failure with its error code, handed to a decoder's error task.
 */
public class ErrorCodeException extends Exception {
    @NonNull
    public final ErrorCode errorCode;

    public ErrorCodeException(@NonNull ErrorCode errorCode, @Nullable String message, @Nullable Throwable cause) {
        // A null message still appears, as the word null after the colon.
        super(errorCode + ": " + message, cause);
        this.errorCode = errorCode;
    }
}
