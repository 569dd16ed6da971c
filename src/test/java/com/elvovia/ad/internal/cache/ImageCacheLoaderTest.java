/*
 * Tests ImageCacheLoader on top of CacheFileCollection: an ImageView it creates stays empty until
 * the image file loads, then shows the decoded bitmap. Bytes that cannot be decoded reach the
 * listener as IMAGE_CACHE_DECODE_BITMAP_ERROR, and a later request reads the file again instead of
 * keeping the failure. Once decoded, the bitmap is kept in memory and handed to new views without
 * touching the file. Files are written straight into storage and loaded by hand, with the
 * collection's thread and the main looper drained after each step.
 */
package com.elvovia.ad.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.StorageRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Legacy graphics: Robolectric has no native graphics runtime for Linux on Arm.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageCacheLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StorageRoot root;
    private CacheFileCollection files;
    private final Ad ad = new Ad("http://127.0.0.1/i.png", "img", "i.png", false);

    /**
     * Encodes a blank PNG with the JVM's ImageIO so the test has real image bytes of known size.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Sets the root and files fields, so it must run before load or idle.
     */
    private ImageCacheLoader loader() {
        root = new StorageRoot(tmp.getRoot(), new Logger("test"));
        files = CacheFileCollectionTest.collection(root);
        return new ImageCacheLoader(new Logger("test"), files);
    }

    /**
     * The callbacks are empty because outcomes are checked through the view or listener.
     */
    private void load(byte[] bytes) {
        CachedFile cf = files.getOrCreateFile(ad);
        root.store.write(cf.fileName, bytes);
        cf.load(new CachedFile.CacheFileCallback() {
            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onFailure(@NonNull AdError error) {
            }
        });
        idle();
    }

    /**
     * Drains the collection's thread first, then the main looper, so queued work on both has run
     * before the test asserts.
     */
    private void idle() {
        CacheFileCollectionTest.idle(files);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(ImageView view) {
        // Null when nothing is shown yet; a shown drawable is expected to be a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void viewShowsTheCachedBitmapOnceTheFileIsLoaded() throws Exception {
        ImageCacheLoader loader = loader();
        ImageView view = loader.createImageView(RuntimeEnvironment.getApplication(), ad);
        idle();
        assertNull(shown(view));

        // Distinct width and height (3 by 2) make a swapped or default-sized bitmap fail.
        load(png(3, 2));
        assertEquals(3, shown(view).getWidth());
        assertEquals(2, shown(view).getHeight());
        files.thread.quit();
    }

    @Test
    public void undecodableBytesReportAnErrorAndTheNextRequestReadsAgainThenKeepsTheBitmap() throws Exception {
        // Otherwise Robolectric's bitmap decoding can accept bytes that are not an image, and no
        // decode error would be reported.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageCacheLoader loader = loader();
        final List<Object> got = new ArrayList<>();
        ImageCacheLoader.ImageLoadListener listener = new ImageCacheLoader.ImageLoadListener() {
            @Override
            public void onBitmapLoaded(@NonNull Bitmap bitmap) {
                got.add(bitmap);
            }

            @Override
            public void onLoadError(@NonNull AdError error) {
                got.add(error.code);
            }
        };
        // Registered before the file is loaded, so the result is delivered once the load below
        // completes.
        loader.loadImage(ad, listener);
        load(new byte[]{1, 2, 3});
        assertEquals(ErrorCode.IMAGE_CACHE_DECODE_BITMAP_ERROR, got.get(0));

        // Valid bytes replace the bad ones under the same file name without a new load, so the
        // next request succeeding shows the file is read again.
        root.store.write(files.getOrCreateFile(ad).fileName, png(4, 4));
        loader.loadImage(ad, listener);
        idle();
        assertEquals(4, ((Bitmap) got.get(1)).getWidth());
        // the decoded bitmap is kept: a new view gets it without reading the file
        assertEquals(true, new File(files.getFilePath(ad)).delete());
        ImageView view = loader.createImageView(RuntimeEnvironment.getApplication(), ad);
        idle();
        assertSame(got.get(1), shown(view));
        // The listener got nothing from the new view, so only the two earlier results are present.
        assertEquals(2, got.size());
        files.thread.quit();
    }
}
