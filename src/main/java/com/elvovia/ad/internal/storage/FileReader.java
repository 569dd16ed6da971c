/*
 * Reads a file asynchronously on a caller-supplied Handler and reports results through a listener
 * instead of return values. open creates the stream at once, then posts a task that skips to the
 * start offset. Each later read posts its own task, and a Handler runs posted tasks in order, so
 * reads run after the skip. Any error goes to onError and closes the stream. After that, reads
 * report a closed or broken reader.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileReader {

    /**
     * Callbacks run on the handler's thread. onCloseError is used only when closing the stream
     * itself throws.
     */
    public interface FileReaderListener {
        void onError(@NonNull AdError adError);
        void onRead(@NonNull byte[] bytes, int numBytes);
        void onCloseError(@NonNull AdError adError);
    }

    @NonNull
    public final Handler handler;
    @NonNull
    final FileReaderListener listener;
    @NonNull
    private final Logger logger;
    /**
     * Set to null only after a successful close. A null stream marks the reader as unusable, and
     * read checks for it.
     */
    @Nullable
    FileInputStream stream;

    private static final String TAG = "com.elvovia.ad.internal.storage.d";

    private FileReader(
            @NonNull FileInputStream stream,
            @NonNull Handler handler,
            @NonNull FileReaderListener listener,
            @NonNull Logger logger) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Only a file that cannot be opened fails here. Skip failures arrive later through onError,
     * after a successful Result has already been returned.
     */
    public static Result<FileReader> open(
            @NonNull File file,
            int start,
            @NonNull Handler handler,
            @NonNull FileReaderListener listener,
            @NonNull Logger logger) {
        // create FileReader
        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return Result.fromError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR);
        }
        final FileReader fileReader = new FileReader(stream, handler, listener, logger);
        // skip the bytes, up to 16 times.
        fileReader.handler.post(new Runnable() {
            @Override
            public final void run() {
                // skip may move fewer bytes than asked, so it is retried. For start 100, skips of
                // 40 then 60 finish in two attempts, while a skip that keeps returning 0 gives up
                // after 16.
                int numAttemptsRemaining = 16;
                long numBytesToSkip = start;
                AdError err = null;
                while (numBytesToSkip > 0 && numAttemptsRemaining > 0) {
                    try {
                        numBytesToSkip -= fileReader.stream.skip(numBytesToSkip);
                    } catch (IOException e) {
                        err = new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR);
                        break;
                    }
                    numAttemptsRemaining--;
                }
                // Reaching here with bytes left and no IOException means the attempt limit ran
                // out.
                if (numBytesToSkip > 0 && err == null) {
                    err = new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD);
                }
                if (err != null) {
                    fileReader.listener.onError(err);
                    fileReader.close();
                }
                // otherwise, FileReader is ready to use.
            }
        });
        return Result.fromValue(fileReader);
    }

    /**
     * A second call after a successful close does nothing. If close throws, the stream is kept
     * rather than nulled, so a later close can try again.
     */
    final void close() {
        if (this.stream == null) {
            return;
        }

        try {
            this.stream.close();
        } catch (IOException e) {
            this.listener.onCloseError(new AdError(ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR, "fail to close file input stream", e));
            return;
        }
        this.stream = null;
    }

    // this simply tries to read up to `length` bytes.
    public final void read(final int length) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // if length is negative, fail immediately
                if (length < 0) {
                    // Checked first so a negative size never reaches the array allocation; this
                    // error also closes the reader.
                    FileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, String.format("Request length: %d", length), null));
                    FileReader.this.close();
                    return;
                }
                // if the stream is unavailable, fail immediately
                if (FileReader.this.stream == null) {
                    FileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
                    FileReader.this.close();
                    return;
                }
                // otherwise, try reading from the stream.
                final byte []bytes = new byte[length];
                int numRead = 0;
                try {
                    // One read call may fill fewer than length bytes, and it returns -1 at end of
                    // file. numRead is passed on unchanged, so the listener must rely on it rather
                    // than on bytes.length.
                    numRead = FileReader.this.stream.read(bytes);
                } catch (IOException e) {
                    FileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
                    FileReader.this.close();
                    return;
                }
                FileReader.this.listener.onRead(bytes, numRead);
            }
        });
    }
}
