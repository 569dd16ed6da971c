package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.ReadChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the bytes of one cached file into a Bitmap for its image listeners. The file is asked for
 * its bytes once the first listener comes; the decoded bitmap is kept and handed to every later
 * listener. Listeners are called on the given handler, and the lock guards bitmap, requested and
 * listeners.
 */
public final class CachedFileTask implements CachedFile.CachedFileListener {
    @NonNull
    private final CachedFile file;
    @NonNull
    private final String key;
    @NonNull
    private final Handler handler;
    /**
     * A private lock object, so no outside code can hold it and block this task.
     */
    private final Object lock = new Object();
    @Nullable
    private Bitmap bitmap;
    private boolean requested;
    @NonNull
    private List<ImageCacheLoader.ImageLoadListener> listeners = new ArrayList<>();

    CachedFileTask(@NonNull CachedFile file, @NonNull String key, @NonNull Handler handler) {
        this.file = file;
        this.key = key;
        this.handler = handler;
    }

    /**
     * A listener added after decoding gets the kept bitmap; otherwise it waits for the file.
     */
    final void addListener(@NonNull final ImageCacheLoader.ImageLoadListener listener) {
        final Bitmap loaded;
        boolean request = false;
        // Only the first waiting listener makes the request; later ones join the list, so the file
        // is asked once per round.
        synchronized (this.lock) {
            loaded = this.bitmap;
            if (loaded == null) {
                this.listeners.add(listener);
                request = !this.requested;
                this.requested = true;
            }
        }
        // The lock is released before calling out to the handler or the file.
        if (loaded != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Even a ready bitmap is posted, so listeners are always called on the handler
                    // and never from inside addListener.
                    listener.onBitmapLoaded(loaded);
                }
            });
        } else if (request) {
            this.file.addListener(this);
        }
    }

    /**
     * Decodes on the file's thread, then delivers on the handler.
     */
    @Override
    public final void onLoaded(@NonNull ReadChunk readChunk) {
        // Only the first length bytes are decoded. decodeByteArray returns null for bytes it
        // cannot decode.
        final Bitmap decoded = BitmapFactory.decodeByteArray(readChunk.bytes, 0, readChunk.length);
        if (decoded == null) {
            // Failing through onFailure also resets requested and tells the waiting listeners. The
            // key becomes the error message.
            onFailure(new AdError(ErrorCode.IMAGE_CACHE_DECODE_BITMAP_ERROR, this.key, null));
            return;
        }
        final List<ImageCacheLoader.ImageLoadListener> taken;
        synchronized (this.lock) {
            // Once bitmap is set, every later listener is served from it and the file is never
            // asked again.
            this.bitmap = decoded;
            taken = this.listeners;
            // The list is swapped out, so delivery loops over it without holding the lock.
            this.listeners = new ArrayList<>();
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                for (ImageCacheLoader.ImageLoadListener listener : taken) {
                    listener.onBitmapLoaded(decoded);
                }
            }
        });
    }

    /**
     * The waiting listeners get the error; the next listener asks the file again.
     */
    @Override
    public final void onFailure(@NonNull final AdError error) {
        final List<ImageCacheLoader.ImageLoadListener> taken;
        synchronized (this.lock) {
            taken = this.listeners;
            this.listeners = new ArrayList<>();
            // Cleared so the next addListener asks the file again rather than waiting forever.
            this.requested = false;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                for (ImageCacheLoader.ImageLoadListener listener : taken) {
                    listener.onLoadError(error);
                }
            }
        });
    }
}
