/*
 * Indexes the cache files in a FileStorage root in two maps, one for local files and one for
 * remote files. loadFiles fills the maps from the storage listing. getOrCreateFile and
 * getFilesForAd add new unloaded entries on demand, while getFile and getFilePath only look
 * entries up. Both maps are accessed under one lock. Every CachedFile this class creates receives
 * the public handler as its value at that moment.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.ResourceNames;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final public class CacheFileCollection {
    @NonNull
    private final FileStorage storage;

    /**
     * Created in the constructor but not started here.
     */
    @NonNull
    public final HandlerThread thread;

    /**
     * Handed to each CachedFile at creation; CachedFile posts all its loading and notification
     * work to it, so it must be set before loadFiles or getOrCreateFile runs.
     */
    @Nullable
    public Handler handler;

    /**
     * Guards both maps, because lookups, inserts and removals can come from different threads.
     */
    private final Object lock;
    private final Map<String, CachedFile> localFiles = new HashMap<>();
    private final Map<String, CachedFile> remoteFiles = new HashMap<>();

    /**
     * Lists every file name in the storage root and keeps those that ResourceNames classes as res5
     * (local) or res6 (remote). A kept file counts as loaded when the same listing also holds its
     * success-flag name. If listing fails, the error is returned and the maps stay unchanged.
     */
    @NonNull
    public final VoidResult loadFiles() {
        Result<List<String>> listResult = this.storage.root.store.listFiles();
        Result<List<CachedFile>> loadResult;
        if (!listResult.success) {
            loadResult = Result.fromError(listResult.error);
        } else {
            List<String> fileNames = listResult.value;
            Set<String> fileNameSet = new HashSet<>();
            fileNameSet.addAll(fileNames);
            List<CachedFile> files = new ArrayList<>();
            for (String fileName : fileNames) {
                // When a name matches both checks, local is true, so the file goes into
                // localFiles.
                boolean local = ResourceNames.isRes5(fileName);
                boolean remote = ResourceNames.isRes6(fileName);
                if (!local && !remote) {
                    continue;
                }
                // a file counts as loaded when its success flag file exists
                files.add(new CachedFile(this.handler, this.storage, fileName, local,
                        fileNameSet.contains(ResourceNames.withSuccessSuffix(fileName))));
            }
            loadResult = Result.fromValue(files);
        }
        if (!loadResult.success) {
            return VoidResult.fail(loadResult.error);
        }
        // put replaces any existing entry under the same name, so calling loadFiles twice swaps in
        // fresh CachedFile instances.
        synchronized (this.lock) {
            for (CachedFile file : loadResult.value) {
                if (file.local) {
                    this.localFiles.put(file.fileName, file);
                } else {
                    this.remoteFiles.put(file.fileName, file);
                }
            }
        }
        return VoidResult.succeed();
    }

    @NonNull
    public final List<String> getFileNames() {
        synchronized (this.lock) {
            List<String> fileNames = new ArrayList<>();
            for (CachedFile file : this.remoteFiles.values()) {
                fileNames.add(file.fileName);
            }
            return fileNames;
        }
    }

    public CacheFileCollection(@NonNull FileStorage storage) {
        this.storage = storage;
        this.thread = new HandlerThread("LocalCacheFileCollection");
        this.lock = new Object();
    }

    @Nullable
    private CachedFile getLocalFile(@NonNull String cacheKey) {
        synchronized (this.lock) {
            return this.localFiles.get(cacheKey);
        }
    }

    @Nullable
    private CachedFile getRemoteFile(@NonNull String cacheKey) {
        synchronized (this.lock) {
            return this.remoteFiles.get(cacheKey);
        }
    }

    @Nullable
    public final CachedFile getFile(@Nullable Ad ad) {
        if (ad == null) { return null; }
        String cacheKey = ResourceNames.resourceKey(ad);
        if (ad.local) {
            return getLocalFile(cacheKey);
        } else {
            return getRemoteFile(cacheKey);
        }
    }

    /**
     * Generate a list of CachedFile for a given AdInfo.
     * @param adInfo AdInfo for which cached files are generated
     * @return a list of CachedFile (can be empty, but not null)
     */
    @NonNull
    public final List<CachedFile> getFilesForAd(AdInfo adInfo) {
        // Has a side effect: each ad without an entry gets a new unloaded CachedFile. The result
        // follows the order of adInfo.ads, and duplicate ads yield the same instance twice.
        List<CachedFile> files = new ArrayList<>();
        for (Ad ad : adInfo.ads) {
            files.add(getOrCreateFile(ad));
        }
        return files;
    }

    /**
     * Only touches remoteFiles; local entries cannot be removed this way.
     */
    public final void removeFile(String cacheKey) {
        synchronized (this.lock) {
            this.remoteFiles.remove(cacheKey);
        }
    }

    @Nullable
    public final String getFilePath(@Nullable Ad ad) {
        if (ad == null) { return null; }
        CachedFile file = getFile(ad);
        if (file == null) { return null; }
        if (!file.isLoaded()) { return null; }
        return file.getPath();
    }

    @NonNull
    public final CachedFile getOrCreateFile(@NonNull Ad originalAd) {
        String cacheKey = ResourceNames.resourceKey(originalAd);
        synchronized (this.lock) {
            Map<String, CachedFile> cache = originalAd.local ? this.localFiles : this.remoteFiles;
            CachedFile file = cache.get(cacheKey);
            if (file == null) {
                file = new CachedFile(this.handler, this.storage, cacheKey, originalAd.local, false);
                cache.put(cacheKey, file);
            }
            return file;
        }
    }
}
