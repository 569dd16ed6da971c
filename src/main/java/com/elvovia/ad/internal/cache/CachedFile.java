/*
 * Tracks one cached file in FileStorage: whether its download has completed, and the listeners
 * waiting for its contents. load runs on the handler and writes an empty success-flag file, then
 * sets loaded and notifies. addListener queues a listener and, if loading already finished,
 * triggers a notify at once. notifyListeners takes all queued listeners, reads the file once and
 * gives the same chunk or error to each. One lock guards loaded, pendingListeners and activeTask.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.storage.DiskStorage;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ReadChunk;
import com.elvovia.ad.internal.storage.ResourceNames;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

public final class CachedFile {
    public interface CachedFileListener {
        void onLoaded(@NonNull ReadChunk readChunk);
        void onFailure(@NonNull AdError error);
    }

    public interface CacheFileCallback {
        void onLoadComplete();
        void onFailure(@NonNull AdError error);
    }

    /**
     * All work of load and notifyListeners runs posted to this handler, so disk reads and writes
     * happen on its thread.
     */
    @NonNull
    public final Handler handler;
    @NonNull
    public final FileStorage storage;
    @NonNull
    public final String fileName;
    /**
     * Selects which CacheFileCollection map holds this file and is part of equality.
     */
    final boolean local;
    public final Object lock = new Object();
    public boolean loaded;
    /**
     * Created lazily by getTask; there is at most one task per file.
     */
    @Nullable
    private CachedFileTask activeTask;
    /**
     * Swapped for a new list by notifyListeners rather than cleared, so listeners added during a
     * read are kept for the next notify.
     */
    @NonNull
    List<CachedFileListener> pendingListeners;

    @NonNull
    public final Result<Integer> getSize() {
        Result<Boolean> isCompleted = this.storage.exists(this.fileName);
        if (!isCompleted.success) {
            return Result.fromError(isCompleted.error);
        }
        if (!isCompleted.value) {
            return Result.fromValue(0);
        }
        return this.storage.length(this.fileName);
    }

    @NonNull
    public final Result<FileWriter> read(int numBytes, @NonNull FileWriter.Listener listener) {
        DiskStorage diskStorage = this.storage.root.store;
        return FileWriter.open(diskStorage.getFile(this.fileName), numBytes, this.handler, listener, diskStorage.logger);
    }

    public CachedFile(@NonNull Handler handler, @NonNull FileStorage storage, @NonNull String fileName,
                      boolean local, boolean loaded) {
        this.handler = handler;
        this.storage = storage;
        this.fileName = fileName;
        this.local = local;
        this.loaded = loaded;
        this.pendingListeners = new ArrayList<>();
        this.activeTask = null;
    }

    @NonNull
    final CachedFileTask getTask(@NonNull String cacheKey, @NonNull Handler handler) {
        synchronized (this.lock) {
            if (this.activeTask == null) {
                this.activeTask = new CachedFileTask(this, cacheKey, handler);
            }
            return this.activeTask;
        }
    }

    /**
     * The listener is queued under the lock. If loaded is already true, a notify is posted,
     * outside the lock. Otherwise the listener waits for load to finish.
     */
    public final void addListener(@NonNull CachedFileListener listener) {
        boolean alreadyLoaded = false;
        synchronized (this.lock) {
            this.pendingListeners.add(listener);
            if (this.loaded) { alreadyLoaded = true; }
        }
        if (alreadyLoaded) {
            this.notifyListeners();
        }
    }

    /**
     * Writes the empty success flag on the handler thread. If that write fails, the callback gets
     * the error, loaded stays false and queued listeners keep waiting.
     */
    public final void load(@NonNull final CacheFileCallback callback) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // create an empty file indicating loading is finished
                String loadedFlagFileName = ResourceNames.withSuccessSuffix(fileName);
                Result<Void> writeResult = storage.root.store.write(loadedFlagFileName, new byte[]{});
                if (!writeResult.success) {
                    callback.onFailure(writeResult.error);
                    return;
                }
                // Reading the queue in the same lock hold that sets loaded means a listener added
                // afterwards sees loaded true and posts its own notify, so none is missed.
                boolean shouldNotifyListeners;
                synchronized (lock) {
                    loaded = true;
                    shouldNotifyListeners = !pendingListeners.isEmpty();
                }
                // notify the callback that loading is finished
                callback.onLoadComplete();
                // notify pending listeners that the data is ready to read
                if (shouldNotifyListeners) {
                    notifyListeners();
                }
            }
        });
    }

    public final boolean isLoaded() {
        synchronized (this.lock) {
            return this.loaded;
        }
    }

    @Nullable
    public final String getPath() {
        return this.storage.getFilePath(this.fileName);
    }

    /**
     * Runs on the handler. Two notifies queued before either runs are harmless: the first takes
     * the listeners and the second finds an empty queue and returns.
     */
    final void notifyListeners() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                List<CachedFileListener> listeners;
                synchronized (lock) {
                    listeners = CachedFile.this.pendingListeners;
                    if (CachedFile.this.pendingListeners.isEmpty()) { return; }
                    // The queue is swapped before reading, under the lock, so the slow disk read
                    // happens without holding it.
                    CachedFile.this.pendingListeners = new ArrayList<>();
                }
                // The file is read once and the same ReadChunk goes to every listener taken in
                // this pass.
                Result<ReadChunk> loadResult = CachedFile.this.storage.root.store.readFile(CachedFile.this.fileName);
                if (loadResult.success) {
                    for (CachedFileListener listener : listeners) {
                        listener.onLoaded(loadResult.value);
                    }
                } else {
                    for (CachedFileListener listener : listeners) {
                        listener.onFailure(loadResult.error);
                    }
                }
            }
        });
    }

    /**
     * Identity is the file name plus the local flag; handler, loaded state and listeners are
     * ignored.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        CachedFile cachedFile = (CachedFile) o;

        return local == cachedFile.local && fileName.equals(cachedFile.fileName);
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields as equals, so equal files hash alike.
        return fileName.hashCode() * 31 + (local ? 1 : 0);
    }
}
