package com.elvovia.ad.internal.logger;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs the ad engine's errors under one tag.
 */
public class Logger {
    private final String tag;

    public Logger(@NonNull String tag) {
        this.tag = tag;
    }

    public void error(@NonNull String message) {
        // Everything goes out at error level under the one tag.
        Log.e(tag, message);
    }
}
