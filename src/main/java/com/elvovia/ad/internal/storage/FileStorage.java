/*
 * Wraps the store under a StorageRoot and runs its readFile over selected files, reducing each
 * result to success or failure. The load methods list the store's files, filter them by
 * ResourceNames type and read each chosen file in list order. Each stops at the first failure and
 * returns it, so later files stay unread. The read data itself is discarded; only whether each
 * read succeeded is reported.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FileStorage {

    @NonNull
    public final StorageRoot root;

    public FileStorage(@NonNull StorageRoot root) {
        this.root = root;
    }

    public final Result<Boolean> exists(@NonNull String fileName) {
        return this.root.store.exists(fileName);
    }

    public final Result<Integer> length(@NonNull String fileName) {
        return this.root.store.length(fileName);
    }

    /**
     * Drops the ReadChunk on success and keeps only the error on failure.
     */
    private VoidResult readFile(@NonNull String fileName) {
        final Result<ReadChunk> r = this.root.store.readFile(fileName);
        return r.success ? VoidResult.succeed() : VoidResult.fail(r.error);
    }

    /**
     * Reads the named file first, then its success-suffixed companion. If the first read fails,
     * the companion is not read.
     */
    public final VoidResult readFileAndSuccessFile(@NonNull String fileName) {
        {
            VoidResult r = this.readFile(fileName);
            if (!r.success) {
                return VoidResult.fail(r.error);
            }
        }
        {
            VoidResult r = this.readFile(ResourceNames.withSuccessSuffix(fileName));
            if (!r.success) {
                return VoidResult.fail(r.error);
            }
        }
        return VoidResult.succeed();
    }

    public final String getFilePath(@NonNull String fileName) {
        return this.root.store.getFile(fileName).getAbsolutePath();
    }

    /**
     * A failed listing returns its error before any file is read.
     */
    public final VoidResult loadFiles() {
        final Result<List<String>> fileNamesResult = this.root.store.listFiles();
        if (!fileNamesResult.success) {
            return VoidResult.fail(fileNamesResult.error);
        }

        for (String fileName : fileNamesResult.value) {
            // files with the success suffix are skipped.
            if (ResourceNames.typeOf(fileName) != ResourceNames.ResourceType.SUCCESS) {
                VoidResult r = readFile(fileName);
                if (!r.success) {
                    return r;
                }
            }
        }
        return VoidResult.succeed();
    }

    /**
     * Collects resource names of types RES5 and RES6 into a set first, so each success
     * file can be matched in constant time; other types are ignored.
     */
    public final VoidResult loadUnmatchedSuccessFiles() {
        final Result<List<String>> fileNamesResult = this.root.store.listFiles();
        if (!fileNamesResult.success) {
            return VoidResult.fail(fileNamesResult.error);
        }
        final Set<String> resourceFiles = new HashSet<>();
        final List<String> successFiles = new ArrayList<>();

        for (String fileName : fileNamesResult.value) {
            // Names of any other type fall through the switch and join neither collection.
            switch (ResourceNames.typeOf(fileName)) {
                case ResourceNames.ResourceType.RES5:
                case ResourceNames.ResourceType.RES6:
                    resourceFiles.add(fileName);
                    break;
                case ResourceNames.ResourceType.SUCCESS:
                    successFiles.add(fileName);
                    break;
            }
        }
        // only success files without a matching resource file are handled.
        for (String successFile : successFiles) {
            // The set holds only RES5 and RES6 names. A success file whose stripped name has
            // another type, such as PLAIN, therefore counts as unmatched and is read.
            String resourceFile = ResourceNames.stripSuccessSuffix(successFile);
            if (!resourceFiles.contains(resourceFile)) {
                VoidResult r = readFile(successFile);
                if (!r.success) {
                    return r;
                }
            }
        }
        return VoidResult.succeed();
    }

    /**
     * Reads only PLAIN-type files, stopping at the first failed read.
     */
    public final VoidResult loadPlainFiles() {
        final Result<List<String>> fileNamesResult = this.root.store.listFiles();
        if (!fileNamesResult.success) {
            return VoidResult.fail(fileNamesResult.error);
        }
        for (String fn : fileNamesResult.value) {
            if (ResourceNames.typeOf(fn) == ResourceNames.ResourceType.PLAIN) {
                VoidResult r = readFile(fn);
                if (!r.success) {
                    return r;
                }
            }
        }
        return VoidResult.succeed();
    }


}
