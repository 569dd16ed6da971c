/*
 * A Runnable that does nothing, shared through the single INSTANCE field.
 */
package com.elvovia.ad.internal.util;

// 何もしないRunnable。
public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();
    @Override
    public final void run() {
    }

    private NoOpRunnable() {
    }
}
