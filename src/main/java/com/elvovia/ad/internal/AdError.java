/*
 * Holds one engine error as a code with an optional message and cause; toString joins whatever
 * parts are present into one line.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error of the ad engine: its code, with an optional message and cause.
 */
public class AdError {
    @NonNull
    public final ErrorCode code;
    @Nullable
    public final String message;
    @Nullable
    public final Throwable cause;

    public AdError(@NonNull ErrorCode code) {
        // With no message and no cause, toString prints the code alone.
        this(code, null, null);
    }

    public AdError(@NonNull ErrorCode code, @Nullable String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @NonNull
    @Override
    public String toString() {
        // Each missing part adds nothing; message "a.png" with cause e prints as the code followed
        // by ": a.png (e)".
        return code + (message == null ? "" : ": " + message) + (cause == null ? "" : " (" + cause + ")");
    }
}
