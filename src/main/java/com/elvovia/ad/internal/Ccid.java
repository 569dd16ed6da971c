package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

/**
 * The creative id of an ad, as the ad server sends it.
 */
public final class Ccid {
    @NonNull
    public final String value;

    public Ccid(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        // The raw value, so a Ccid can go straight into strings and log lines.
        return value;
    }
}
