/*
 * ImageView that shows an ad's bitmap from the image cache. loadImage registers a listener through
 * ImageCacheLoader. A delivered bitmap is posted to the view's handler, and load errors are
 * ignored, so the view stays empty.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;

public final class CacheImageView extends ImageView {
    @NonNull
    private final ImageCacheLoader imageCache;

    @NonNull
    final Handler handler;

    @NonNull
    private final Ad ad;

    /**
     * Held in a field, so the listener passed to the loader stays referenced by this view.
     */
    private ImageCacheLoader.ImageLoadListener callback;

    /**
     * Package-private; ImageCacheLoader.createImageView builds the view and calls loadImage right
     * away.
     */
    CacheImageView(@NonNull Context context, @NonNull ImageCacheLoader imageCache,
                   @NonNull Handler handler, @NonNull Ad ad) {
        super(context);
        this.imageCache = imageCache;
        this.handler = handler;
        this.ad = ad;
    }

    /**
     * Each call replaces the stored callback and registers one more listener with the loader.
     */
    final void loadImage() {
        this.callback = new ImageCacheLoader.ImageLoadListener() {
            @Override
            public final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
                // Posting moves setImageBitmap onto the handler's thread. With ImageCacheLoader
                // that is the main looper, where view updates belong.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public final void onLoadError(@NonNull AdError error) {
                // NOP
            }
        };
        imageCache.loadImage(this.ad, this.callback);
    }
}
