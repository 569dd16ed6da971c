/*
 * Opens a file for appending and runs every file operation as a task posted to one Handler, so
 * truncation, writes and close happen in the order they were posted. open posts the truncation
 * before it returns, so writes posted afterwards land after it. open fails only when the stream
 * can't be constructed. A truncation or write failure arrives later through Listener.onError, and
 * the stream is then closed.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

// 書き込みはすべてHandler上で順に実行する。
public class FileWriter {
    private static final String TAG = "com.elvovia.ad.internal.storage.f";
    @NonNull
    private final Logger logger;

    public static Result<FileWriter> open(
            @NonNull final File file,
            final int size,
            @NonNull final Handler handler,
            @NonNull final Listener listener,
            @NonNull Logger logger) {
        // ファイルを割り当てる。
        FileOutputStream fileOutputStream;
        try {
            // Append mode keeps the existing bytes. With a size of 40 on a 100-byte file, the
            // first 40 bytes survive truncation and new writes go after them.
            fileOutputStream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return Result.fromError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR);
        }
        final FileWriter writer = new FileWriter(fileOutputStream, handler, listener, logger);
        // ファイルを指定サイズに切り詰める。
        handler.post(new Runnable() {
            @Override
            public void run() {
                final FileChannel channel = writer.stream.getChannel();
                try {
                    channel.truncate(size);
                } catch (IOException e) {
                    writer.listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR));
                    writer.closeStream();
                    return;
                }
            }
        });
        return Result.fromValue(writer);
    }

    @NonNull
    private final Handler handler;
    @NonNull
    final Listener listener;
    // nullの場合、closeされている。
    @NonNull
    FileOutputStream stream;

    private FileWriter(@NonNull FileOutputStream stream, @NonNull Handler handler,
                      @NonNull Listener listener, @NonNull Logger logger) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * Idempotent: a null stream marks the writer closed, so repeated calls and calls after an
     * error do nothing.
     */
    final void closeStream() {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.getStackTraceString(e);
        }
        stream = null;
    }

    public final void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closing runs as a posted task, so writes posted before close still run first.
                closeStream();
            }
        });
    }

    /**
     * The array is captured by reference, not copied, so whatever it holds when the task runs is
     * what gets written.
     */
    public final void write(@NonNull final byte[] bytes, final int offset, final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reached after close or after an earlier failure; the error is reported instead
                // of writing.
                if (stream == null) {
                    listener.onError(new AdError(ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
                    closeStream();
                    return;
                }
                try {
                    stream.write(bytes, offset, length);
                } catch (IOException e) {
                    listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
                    closeStream();
                    return;
                }
            }
        });
    }

    /**
     * Called on the handler thread, before the stream is closed, once for each failed operation.
     */
    public interface Listener {
        void onError(@NonNull AdError e);
    }
}
