/*
 * Exercises CacheFileCollection and its CachedFile entries: one entry per Ad and local flag, bytes
 * written through a FileWriter, then a load on the collection's handler thread. A completed load
 * leaves a ".success" marker, publishes the file path and size, and serves the content to
 * listeners added before and after it. A second collection over the same storage rebuilds its
 * index with loadFiles, treating only marked files as loaded. Tests drive the handler thread by
 * hand with idle, and each quits its threads at the end.
 */
package com.elvovia.ad.internal.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ReadChunk;
import com.elvovia.ad.internal.storage.StorageRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileCollectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A collection whose handler runs on its own thread, as its callers set it up. */
    static CacheFileCollection collection(StorageRoot root) {
        // The thread must be started before getLooper is called, and the handler set before any
        // load, since loads are posted to it; ImageCacheLoaderTest reuses this setup.
        CacheFileCollection files = new CacheFileCollection(new FileStorage(root));
        files.thread.start();
        files.handler = new Handler(files.thread.getLooper());
        return files;
    }

    static void idle(CacheFileCollection files) {
        // Runs the tasks queued on the collection's looper so each test proceeds in a fixed order.
        shadowOf(files.thread.getLooper()).idle();
    }

    private static CachedFile.CachedFileListener into(final List<String> got) {
        return new CachedFile.CachedFileListener() {
            @Override
            public void onLoaded(@NonNull ReadChunk chunk) {
                // Only the first length bytes of the chunk's buffer are content.
                got.add(new String(chunk.bytes, 0, chunk.length, UTF_8));
            }

            @Override
            public void onFailure(@NonNull AdError error) {
                fail(error.toString());
            }
        };
    }

    @Test
    public void loadedFileIsReadOnceAndFoundByAFreshIndex() {
        StorageRoot root = new StorageRoot(tmp.getRoot(), new Logger("test"));
        CacheFileCollection files = collection(root);
        Ad remote = new Ad("http://127.0.0.1/a.mp4", "a", "a.mp4", false);
        Ad local = new Ad("http://127.0.0.1/a.mp4", "a", "a.mp4", true);
        CachedFile cf = files.getOrCreateFile(remote);
        assertSame(cf, files.getOrCreateFile(remote));
        // The same URL with the local flag set gets its own entry and file.
        CachedFile localCf = files.getOrCreateFile(local);
        assertNotSame(cf, localCf);

        // the bytes arrive through a writer, as a download writes them, then the file is loaded
        FileWriter w = cf.read(0, e -> fail(e.toString())).value;
        w.write("hello".getBytes(UTF_8), 0, 5);
        w.close();
        List<String> first = new ArrayList<>();
        cf.addListener(into(first));
        // Written bytes alone publish no path; only a completed load does.
        assertNull(files.getFilePath(remote));
        final List<String> done = new ArrayList<>();
        cf.load(new CachedFile.CacheFileCallback() {
            @Override
            public void onLoadComplete() {
                done.add("done");
            }

            @Override
            public void onFailure(@NonNull AdError error) {
                fail(error.toString());
            }
        });
        // The load runs on the collection's thread, so neither callback nor listener fires until
        // it is drained.
        idle(files);
        List<String> second = new ArrayList<>();
        // A listener added after the load still receives the whole content.
        cf.addListener(into(second));
        idle(files);

        File file = root.store.getFile(cf.fileName);
        assertTrue(new File(file.getPath() + ".success").exists());
        assertEquals(Arrays.asList("done"), done);
        assertEquals(file.getAbsolutePath(), files.getFilePath(remote));
        // Size 5 is the byte length of "hello".
        assertEquals(5, (int) cf.getSize().value);
        assertEquals(Arrays.asList("hello"), first);
        assertEquals(Arrays.asList("hello"), second);

        // a fresh index finds both files; only the remote one is loaded
        root.store.write(localCf.fileName, new byte[]{1});
        CacheFileCollection fresh = collection(root);
        assertTrue(fresh.loadFiles().success);
        assertTrue(fresh.getFile(remote).isLoaded());
        assertFalse(fresh.getFile(local).isLoaded());
        // Only loaded files are listed.
        assertEquals(Arrays.asList(cf.fileName), fresh.getFileNames());
        fresh.removeFile(cf.fileName);
        assertNull(fresh.getFile(remote));
        // assertEquals rather than assertSame, since the fresh collection built its own entry for
        // the local file.
        assertEquals(localCf, fresh.getFile(local));
        files.thread.quit();
        fresh.thread.quit();
    }
}
