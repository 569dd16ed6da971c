/*
 * Pairs a byte array with a separate int length, the value type returned by the store's readFile.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

public final class ReadChunk {

    @NonNull
    public final byte[] bytes;
    public final int length;

    ReadChunk(@NonNull byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }
}
