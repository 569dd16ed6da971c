/*
 * Downloads one ad's movie into a CachedFile in ranged chunks, writing only bytes past what is
 * already stored to a FileWriter and passing them on to the registered MovieCacheTargets. start()
 * opens an HttpDownloadClient at expectedSize, and the client then calls onContentRange or
 * onSuccess, then onData and onComplete. onComplete loads the finished cache, opens the next range
 * while a valid target still wants data, or marks the download FAILED. expectedSize is both the
 * resume offset and the count of bytes already stored, and it is guarded by lock together with
 * state, client, storageFile, listeners and the counters. The client, file and targets are called
 * outside the lock, using values copied under it.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.http.Priority;
import com.elvovia.ad.internal.http.client.HttpDownloadClient;
import com.elvovia.ad.internal.http.client.HttpDownloadListener;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ProgressiveDownloader implements CachedFile.CacheFileCallback, HttpDownloadListener, FileWriter.Listener {
    @NonNull
    final Ad ad;
    @NonNull
    private final CachedFile cache;
    @NonNull
    private final HttpConnectionFactory connection;
    @NonNull
    private final MovieResourceCacheManager manager;
    /**
     * Length asked for in each range request, except when restart is set, where 0 is passed to
     * connectWithRange in its place.
     */
    private final int chunkSize;
    /**
     * Guards every mutable field read or written inside a synchronized block here; no call into
     * the client, writer, cache or targets is made while it is held.
     */
    @NonNull
    final Object lock;
    /**
     * Holds a DownloadState constant: start() moves IDLE to RUNNING, onComplete moves RUNNING to
     * COMPLETED or FAILED, onCancel returns RUNNING to IDLE, resetAfterCancel returns FAILED to
     * IDLE, and fail(), onDownloadError and onFailure set LOADED.
     */
    int state;

    @Nullable
    HttpDownloadClient client;

    @Nullable
    private FileWriter storageFile; // nullとちがう場合、受け取ったデータはこのファイルに書き出す

    @NonNull
    List<MovieCacheTarget> listeners;
    /**
     * Set once the server shows the last byte is covered; onComplete uses it to choose between
     * loading the cache and fetching another range.
     */
    private boolean complete;

    int retryCount;
    boolean restart;

    /**
     * Absolute file position reached by the current response, counted from the range start given
     * to onContentRange, or from 0 after onSuccess.
     */
    private int receivedBytes;
    int expectedSize; // スタートオフセットとして使う

    /**
     * Only valid targets count, so an empty list, or one with no valid target, gives DEFAULT.
     */
    @NonNull
    private static Priority highestPriority(@NonNull List<MovieCacheTarget> list) {
        Priority priority = Priority.DEFAULT;
        for (MovieCacheTarget movieCacheTarget : list) {
            if (movieCacheTarget.isValid() && Priority.compare(priority, movieCacheTarget.getType()) < 0) {
                priority = movieCacheTarget.getType();
            }
        }
        return priority;
    }

    ProgressiveDownloader(@NonNull Ad ad, @NonNull CachedFile cache, int expectedSize,
            @NonNull HttpConnectionFactory connection, @NonNull MovieResourceCacheManager manager, int chunkSize) {
        this.ad = ad;
        this.cache = cache;
        this.connection = connection;
        this.manager = manager;
        this.chunkSize = chunkSize;
        this.lock = new Object();
        this.client = null;
        this.storageFile = null;
        this.listeners = new ArrayList<MovieCacheTarget>();
        this.complete = false;
        this.retryCount = 0;
        this.restart = false;
        this.expectedSize = expectedSize;
        this.state = (cache.isLoaded() ? DownloadState.COMPLETED : DownloadState.IDLE);
    }

    /**
     * Sets the state to LOADED, then cancels any running client; the client is read under the lock
     * but cancel() is called after the lock is released.
     */
    private void fail() {
        this.resetState();
        HttpDownloadClient currentClient;
        synchronized (this.lock) {
            currentClient = this.client;
        }
        if (currentClient != null) {
            currentClient.cancel();
        }
    }

    private void resetState() {
        synchronized (this.lock) {
            this.state = DownloadState.LOADED;
        }
    }

    @Override
    public final void onTotalLength(int totalLength) {
        synchronized (this.lock) {
            // A total no larger than what is already stored leaves nothing to fetch; any larger
            // total ends the download through fail().
            if (this.expectedSize >= totalLength) {
                this.complete = true;
                return;
            }
        }
        new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE);
        this.fail();
    }

    @Override
    public final void onData(@NonNull final byte[] array, final int length) {
        int receivedBytes;
        int expectedSize;
        FileWriter file;
        synchronized (this.lock) {
            receivedBytes = this.receivedBytes;
            expectedSize = this.expectedSize;
            this.receivedBytes += length;
            // Bytes up to expectedSize are already stored, so a chunk that ends at or before it is
            // dropped whole.
            if (this.receivedBytes <= this.expectedSize) {
                return;
            }
            file = this.storageFile;
            // Example: receivedBytes 100, expectedSize 150 and length 80 give a new total of 180,
            // so bytes 50 to 79 of the chunk are new and expectedSize becomes 180.
            this.expectedSize = this.receivedBytes;
        }
        if (file == null) {
            // The writer is opened at the first new byte, at the old expectedSize, through
            // cache.read with this as listener; if the open fails, the download fails.
            final Result read = this.cache.read(expectedSize, this);
            if (!read.success) {
                this.fail();
                return;
            }
            file = (FileWriter) read.value;
            synchronized (this.lock) {
                this.storageFile = file;
            }
        }
        // skip the part of this chunk that was already written
        final int offset = expectedSize - receivedBytes;
        final int count = length - offset;
        file.write(array, offset, count);
        List<MovieCacheTarget> targets;
        synchronized (this.lock) {
            targets = this.listeners;
        }
        // Each target gets the same new slice and the file offset where that slice starts.
        for (final MovieCacheTarget movieCacheTarget : targets) {
            movieCacheTarget.onData(array, offset, count, expectedSize);
        }
    }

    @Override
    public final void onDownloadError(@NonNull final AdError error) {
        FileWriter file;
        synchronized (this.lock) {
            // Drops the client and writer under the lock, closes the writer, marks the state
            // LOADED and leaves the manager's active set.
            this.client = null;
            file = this.storageFile;
            this.storageFile = null;
        }
        if (file != null) {
            file.close();
        }
        this.resetState();
        this.manager.removeActive(this);
    }

    @Override
    public final void onError(@NonNull final AdError error) {
        this.fail();
    }

    @Override
    public final void onContentRange(final int start, final int end, final int total) {
        AdError error;
        synchronized (this.lock) {
            // A range that starts past the stored length would leave a gap in the file, so it
            // fails the download.
            error = this.expectedSize < start
                    ? new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA)
                    : null;
            // Content-Range ends are inclusive: bytes 0-99 of a total of 100 give 99 + 1 == 100,
            // so this range reaches the end of the file.
            this.complete = (end + 1 == total);
            this.receivedBytes = start;
        }
        if (error != null) {
            this.fail();
        }
    }

    @Override
    public final void onSuccess() {
        synchronized (this.lock) {
            this.complete = true;
            // A plain success response counts from byte 0, so onData skips everything up to
            // expectedSize.
            this.receivedBytes = 0;
        }
    }

    @Override
    public final void onFailure(@NonNull final AdError error) {
        // Marks the state LOADED and leaves the manager's active set; the writer is not closed
        // here.
        this.resetState();
        this.manager.removeActive(this);
    }

    @Override
    public final void onCancel() {
        FileWriter file;
        synchronized (this.lock) {
            this.client = null;
            file = this.storageFile;
            this.storageFile = null;
            // Only a running download goes back to IDLE, so start() can open it again; any other
            // state is kept.
            if (this.state == DownloadState.RUNNING) {
                this.state = DownloadState.IDLE;
            }
        }
        if (file != null) {
            file.close();
        }
        this.manager.removeActive(this);
    }

    @Override
    public final void onLoadComplete() {
        // Only leaves the manager's active set; the state is not changed.
        this.manager.removeActive(this);
    }

    @Override
    public final void onComplete() {
        List<MovieCacheTarget> list;
        FileWriter file;
        int offset;
        boolean completed;
        boolean restarted;
        synchronized (this.lock) {
            // Callbacks that arrive after a cancel, failure or finish are ignored.
            if (this.state != DownloadState.RUNNING) {
                return;
            }
            file = this.storageFile;
            offset = this.expectedSize;
            completed = this.complete;
            restarted = this.restart;
            list = this.listeners;
            // On completion the references are cleared under the lock, and the writer is closed
            // after the lock is released.
            if (this.complete) {
                this.state = DownloadState.COMPLETED;
                this.client = null;
                this.storageFile = null;
            }
        }
        if (completed) {
            if (file != null) {
                file.close();
            }
            for (final MovieCacheTarget movieCacheTarget : list) {
                movieCacheTarget.onStart();
            }
            // Targets are told the download has finished before the cache file is loaded with this
            // as callback.
            this.cache.load(this);
            return;
        }
        final Iterator<MovieCacheTarget> iterator = list.iterator();
        boolean shouldContinue = false;
        while (iterator.hasNext()) {
            final MovieCacheTarget movieCacheTarget = iterator.next();
            // Another range is fetched only while at least one valid target wants data from the
            // current stored length.
            if (movieCacheTarget.isValid() && movieCacheTarget.shouldContinue(offset)) {
                shouldContinue = true;
                break;
            }
        }
        if (shouldContinue) {
            final HttpDownloadClient newClient = new HttpDownloadClient(this.ad, this, this.connection);
            synchronized (this.lock) {
                this.client = newClient;
            }
            // The next range begins at the stored length, so the download resumes where the last
            // response stopped.
            newClient.connectWithRange(offset, restarted ? 0 : this.chunkSize);
            return;
        }
        synchronized (this.lock) {
            this.state = DownloadState.FAILED;
            this.client = null;
            this.storageFile = null;
        }
        if (file != null) {
            file.close();
        }
        // Each target gets a callback whose onReady returns this FAILED downloader to IDLE and
        // asks the manager to refresh.
        for (final MovieCacheTarget movieCacheTarget : list) {
            movieCacheTarget.setCallback(new MovieCacheReadyCallback() {
                @Override
                public final void onReady() {
                    ProgressiveDownloader.this.resetAfterCancel();
                }
            });
        }
        this.manager.removeActive(this);
    }

    final Priority getPriority() {
        List<MovieCacheTarget> list;
        synchronized (this.lock) {
            list = this.listeners;
        }
        return highestPriority(list);
    }

    /**
     * A completed download reports no valid target even when valid targets are still registered.
     */
    final boolean hasValidTarget() {
        List<MovieCacheTarget> list;
        synchronized (this.lock) {
            if (this.state == DownloadState.COMPLETED) {
                return false;
            }
            list = this.listeners;
        }
        for (final MovieCacheTarget movieCacheTarget : list) {
            if (movieCacheTarget.isValid()) {
                return true;
            }
        }
        return false;
    }

    final boolean isLoaded() {
        synchronized (this.lock) {
            return this.state == DownloadState.LOADED;
        }
    }

    final boolean isIdle() {
        synchronized (this.lock) {
            return this.state == DownloadState.IDLE;
        }
    }

    /**
     * Returns false unless the state is IDLE; on success the state is RUNNING before the client
     * connects.
     */
    final boolean start() {
        int offset;
        boolean restarted;
        synchronized (this.lock) {
            if (this.state != DownloadState.IDLE) {
                return false;
            }
            offset = this.expectedSize;
            restarted = this.restart;
        }
        final HttpDownloadClient newClient = new HttpDownloadClient(this.ad, this, this.connection);
        synchronized (this.lock) {
            this.state = DownloadState.RUNNING;
            this.client = newClient;
        }
        newClient.connectWithRange(offset, restarted ? 0 : this.chunkSize);
        return true;
    }

    final long getRetryDelay() {
        List<MovieCacheTarget> list;
        int retries;
        synchronized (this.lock) {
            list = this.listeners;
            retries = this.retryCount;
        }
        long delay = 15000L;
        // Example: a PLAYING target with 3 retries gives 200 << 3 = 1600, and DEFAULT with 12
        // retries gives 15000 << 10 = 15360000.
        switch (highestPriority(list)) {
            case LOADED:
                delay = 1000L;
                break;
            case PLAYING:
                delay = 200L;
                break;
            default:
                break;
        }
        // exponential backoff, capped at 2^10
        return delay << Math.min(retries, 10);
    }

    /**
     * Only a FAILED download moves back to IDLE; the manager refresh happens outside the lock.
     */
    final void resetAfterCancel() {
        synchronized (this.lock) {
            if (this.state != DownloadState.FAILED) {
                return;
            }
            this.state = DownloadState.IDLE;
        }
        this.manager.onDelayedRefresh();
    }

    /**
     * Integer constants for the download state, stored in the state field.
     */
    static final class DownloadState {
        public final static int IDLE = 1;
        public final static int RUNNING = 2;
        public final static int FAILED = 3;
        public final static int COMPLETED = 4;
        public final static int LOADED = 5;

        private final static int[] VALUES;

        static {
            VALUES = new int[]{IDLE, RUNNING, FAILED, COMPLETED, LOADED};
        }

        protected DownloadState() {
            /* do nothing */
        }
    }
}
