/*
 * Wraps FileReader's package-private close as a public Runnable, so code can post or schedule
 * closing.
 */
package com.elvovia.ad.internal.storage;

public final class FileReaderCloser implements Runnable {
    final FileReader fileReader;
    public FileReaderCloser(FileReader fileReader) {
        this.fileReader = fileReader;
    }
    @Override
    public final void run() {
        this.fileReader.close();
    }
}
