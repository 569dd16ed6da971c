package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.logger.Logger;

import java.io.File;

public final class StorageRoot {

    @NonNull
    public final DiskStorage store;

    public StorageRoot(@NonNull File root, @NonNull Logger logger) {
        // All storage lives in a "com.elvovia" subdirectory of the given root, keeping it apart
        // from other files there.
        this.store = new DiskStorage(new File(root, "com.elvovia"), logger);
    }
}
