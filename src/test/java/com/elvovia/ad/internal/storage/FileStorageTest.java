/*
 * Checks which files each FileStorage load reads, and which file name comes back when a read
 * fails. The storage sits over a temporary folder. Read failures are made by creating a directory
 * under a file's name, and each result's error message is compared with that name. The single test
 * sets up its files once and then calls the read and load methods in turn. It adds more unreadable
 * entries between calls, so each result depends on the entries present at that moment.
 */
package com.elvovia.ad.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.VoidResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileStorage storage;

    /** A folder under a file's name: reading it fails with that name. */
    private void unreadable(String name) {
        assertTrue(storage.root.store.getFile(name).mkdir());
    }

    /**
     * Null on success, else the error message. The assertions compare that message with a file
     * name, so every failure is expected to carry the name of the file that could not be read.
     */
    private static String failedName(VoidResult r) {
        return r.success ? null : r.error.message;
    }

    @Test
    public void readsWhatEachLoadNamesAndStopsAtTheFirstFailure() throws IOException {
        storage = new FileStorage(new StorageRoot(tmp.getRoot(), new Logger("test")));
        storage.root.store.write("p", new byte[]{1});
        storage.root.store.write("p.success", new byte[0]);
        storage.root.store.write("sdk.version", new byte[]{2});
        unreadable("res-5.a.mp4");
        unreadable("res-5.a.mp4.success");

        // the file, then its companion
        assertEquals(null, failedName(storage.readFileAndSuccessFile("p")));
        // The resource file itself is unreadable, so its own name is reported and the companion is
        // never reached.
        assertEquals("res-5.a.mp4", failedName(storage.readFileAndSuccessFile("res-5.a.mp4")));
        // Here the file reads, but no sdk.version.success was written, so the missing companion's
        // name is the failure.
        assertEquals("sdk.version.success", failedName(storage.readFileAndSuccessFile("sdk.version")));
        // every file but success flags
        assertEquals("res-5.a.mp4", failedName(storage.loadFiles()));
        // success flags without their resource file: p.success is read, res-5.a.mp4.success is not
        assertEquals(null, failedName(storage.loadUnmatchedSuccessFiles()));
        unreadable("res-6.b.success");
        // A flag with no res-6.b file beside it is now included in the unmatched load, and its
        // unreadable folder makes that load fail.
        assertEquals("res-6.b.success", failedName(storage.loadUnmatchedSuccessFiles()));
        // plain files only
        assertEquals(null, failedName(storage.loadPlainFiles()));
        unreadable("q");
        assertEquals("q", failedName(storage.loadPlainFiles()));
        // The path is absolute and lies in a subfolder of the temporary root, not directly in it.
        assertEquals(new File(tmp.getRoot(), "com.elvovia/q").getAbsolutePath(), storage.getFilePath("q"));
        assertTrue(ResourceNames.isPlain("q") && !ResourceNames.isPlain("res-5.a.mp4"));
    }
}
