/*
 * Loads ad images through the cache file collection and delivers results on the main thread.
 * createImageView builds a CacheImageView tied to this loader's main-thread handler and starts its
 * load. loadImage gets or creates the ad's CachedFile, fetches that file's single task using the
 * ad key and the main handler, and registers the listener on the task.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.logger.Logger;

public final class ImageCacheLoader {
    // this is the handler for the main thread
    @NonNull
    private final Handler handler;
    @NonNull
    private final Logger logger;

    @NonNull
    private final CacheFileCollection fileCollection;

    public interface ImageLoadListener {
        void onBitmapLoaded(@NonNull Bitmap bitmap);
        void onLoadError(@NonNull AdError error);
    }

    public ImageCacheLoader(@NonNull Logger logger, @NonNull CacheFileCollection fileCollection) {
        // A main-looper handler, so bitmaps reach views on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = logger;
        this.fileCollection = fileCollection;
    }

    public final ImageView createImageView(@NonNull Context context, @NonNull Ad ad) {
        CacheImageView cacheImageView = new CacheImageView(context, this, this.handler, ad);
        cacheImageView.loadImage();
        return cacheImageView;
    }

    public final void loadImage(@NonNull Ad ad, @NonNull ImageLoadListener callback) {
        // The key and handler given to getTask only take effect on the first call for a file;
        // later calls reuse the task that already exists.
        this.fileCollection.getOrCreateFile(ad).getTask(ad.key, this.handler).addListener(callback);
    }
}
