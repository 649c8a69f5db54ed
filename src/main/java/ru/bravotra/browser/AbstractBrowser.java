/*
 * Shared state for browsers whose work finishes on another thread: a worker or callback fills
 * data, failed and lastError, then clears the volatile busy flag that the caller polls.
 */
package ru.bravotra.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBrowser implements Browser {
    protected static final FileEntry parentEntry
            = new FileEntry("..", "..", 0);
    protected boolean failed;
    protected byte[] data;
    protected Exception lastError;
    protected volatile boolean busy;

    /**
     * Reads to end of stream in 256-byte chunks; the stream is left open for the caller to close.
     */
    protected static byte[] readAll(final InputStream in) throws IOException {
        final int bufferSize = 256;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[bufferSize];
        int i;
        while ((i = in.read(buffer, 0, bufferSize)) != -1) {
            out.write(buffer, 0, i);
        }
        return out.toByteArray();
    }

    protected final Exception takeError() {
        failed = false;
        return lastError;
    }
}
