package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes used to build file names.
 */
public final class Hashes {

    /**
     * Returns the SHA-256 of the UTF-8 bytes of text as lower-case hex.
     */
    @NonNull
    public static String hash(@NonNull String text) {
        final MessageDigest digest;
        try {
            // SHA-256 must exist on every Java platform, so its absence is treated as a broken
            // runtime.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        final StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
            // The & 0xff stops negative bytes from sign-extending. Each byte gives two digits, so
            // -1 gives ff and the result is 64 characters long.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private Hashes() {
    }
}
