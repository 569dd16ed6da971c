package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Flat folder of named files; every name is relative to the folder, and failures come back as
 * results carrying the file name as their message.
 */
public final class DiskStorage {

    @NonNull
    private final File directory;

    /**
     * The logger that storage failures are reported to; also handed to the writers opened on its
     * files.
     */
    @NonNull
    public final Logger logger;

    DiskStorage(@NonNull File directory, @NonNull Logger logger) {
        this.directory = directory;
        this.logger = logger;
        // The folder is created up front, so listing and writing work on a fresh install.
        directory.mkdirs();
    }

    @NonNull
    public final File getFile(@NonNull String fileName) {
        // Only builds the path; the file need not exist.
        return new File(this.directory, fileName);
    }

    /**
     * Names of all entries in the folder, in no particular order.
     */
    @NonNull
    public final Result<List<String>> listFiles() {
        // File.list returns null when the folder is missing, is not a folder or cannot be read.
        final String[] names = this.directory.list();
        if (names == null) {
            // Here the message is the folder path rather than a file name.
            this.logger.error("fail to list " + this.directory);
            return Result.fromError(new AdError(ErrorCode.DISK_STORAGE_LIST_FILES_ERROR, this.directory.getPath(), null));
        }
        // Arrays.asList gives a fixed-size list: add and remove throw.
        return Result.fromValue(Arrays.asList(names));
    }

    /**
     * Whether the file exists.
     */
    @NonNull
    public final Result<Boolean> exists(@NonNull String fileName) {
        // Never an error result.
        return Result.fromValue(getFile(fileName).exists());
    }

    /**
     * The file's length in bytes; 0 for a missing file.
     */
    @NonNull
    public final Result<Integer> length(@NonNull String fileName) {
        // Never an error result: a missing or unreadable file shows as 0. The long length is cut
        // to int.
        return Result.fromValue((int) getFile(fileName).length());
    }

    /**
     * Reads the whole file into one chunk.
     */
    @NonNull
    public final Result<ReadChunk> readFile(@NonNull String fileName) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed on both success and failure.
        try (FileInputStream in = new FileInputStream(getFile(fileName))) {
            final byte[] buffer = new byte[8192];
            int n;
            // The file is read in 8 KiB pieces until read returns -1, so its size need not be
            // known ahead.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            this.logger.error("fail to read " + fileName);
            return Result.fromError(new AdError(ErrorCode.DISK_STORAGE_READ_FILE_ERROR, fileName, e));
        }
        // The chunk's length is the whole array, so every byte read is handed on.
        return Result.fromValue(new ReadChunk(out.toByteArray(), out.size()));
    }

    /**
     * Replaces the file's content with the given bytes.
     */
    @NonNull
    public final VoidResult write(@NonNull String fileName, @NonNull byte[] bytes) {
        // Opening truncates an existing file and creates a missing one, so a failure after opening
        // leaves the old content gone.
        try (FileOutputStream out = new FileOutputStream(getFile(fileName))) {
            out.write(bytes);
        } catch (IOException e) {
            this.logger.error("fail to write " + fileName);
            return VoidResult.fail(new AdError(ErrorCode.DISK_STORAGE_WRITE_FILE_ERROR, fileName, e));
        }
        return VoidResult.succeed();
    }
}
