/*
 * Exercises FileWriter and FileReader against temporary files, with their callbacks delivered
 * through a main-looper Handler. Each test opens a file, calls write or read several times, then
 * idles the main looper so the callbacks have run before events is checked. Error codes and read
 * strings go into the same list, so the assertions check their order as well as their content.
 */
package com.elvovia.ad.internal.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Logger logger = new Logger("test");
    /**
     * Shared by both tests' listeners: codes and decoded strings are appended in arrival order.
     */
    private final List<Object> events = new ArrayList<>();

    private File file(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(UTF_8));
        return f;
    }

    @Test
    public void writerCutsToSizeAppendsInOrderAndReportsWritesAfterClose() throws Exception {
        File f = file("0123456789");
        // A start of 4 keeps only "0123" of the ten bytes, and writes append after it. Here .value
        // is the writer held by a successful result.
        FileWriter w = FileWriter.open(f, 4, handler, e -> events.add(e.code), logger).value;
        // Offset 1 and length 2 of "xab" write "ab".
        w.write("xab".getBytes(UTF_8), 1, 2);
        w.write("cd".getBytes(UTF_8), 0, 2);
        w.close();
        // A write after close does not throw; it is reported once through the listener, and that
        // report is the only event expected.
        w.write("ef".getBytes(UTF_8), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // "0123" kept, then "ab" and "cd" in call order; "ef" never reached the file.
        assertEquals("0123abcd", new String(Files.readAllBytes(f.toPath()), UTF_8));
        assertEquals(Arrays.asList(ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER), events);
        // a file that cannot be opened is an error result, not a writer
        assertEquals(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR, FileWriter.open(
                new File(tmp.getRoot(), "no/such"), 0, handler, e -> { }, logger).error.code);
    }

    @Test
    public void readerSkipsStartReadsAskedLengthsAndReportsNegativeAndClosed() throws Exception {
        // A start of 3 skips "012", so read(4) gives "3456" and read(2) gives "78".
        FileReader r = FileReader.open(file("0123456789"), 3, handler, new FileReader.FileReaderListener() {
            @Override
            public void onError(@NonNull AdError e) {
                events.add(e.code);
            }

            @Override
            public void onRead(@NonNull byte[] bytes, int numBytes) {
                events.add(new String(bytes, 0, numBytes, UTF_8));
            }

            @Override
            public void onCloseError(@NonNull AdError e) {
                events.add(e.code);
            }
        }, logger).value;
        r.read(4);
        r.read(2);
        // One byte, "9", is still left. Yet the read(1) after this negative length is reported as
        // a closed or broken reader rather than returning that byte.
        r.read(-1);
        r.read(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("3456", "78", ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH,
                ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER), events);
    }
}
