/*
 * Static stream helpers: closeQuietly closes and ignores IOException, and copyStream overloads
 * chain down to one read loop. readInputStreamFully copies into memory and returns the bytes. The
 * streams are closed only when the caller passes closeStreams.
 */
package com.google.android.gms.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
    /**
     * A null argument is skipped, and an IOException from close is discarded, so callers cannot
     * tell whether the close worked.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Leaves both streams open, which lets the caller keep writing to the output afterwards.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyStream(inputStream, outputStream, false);
    }

    public static long copyStream(InputStream inputStream, OutputStream outputStream, boolean closeStreams) throws IOException {
        // 1024 is the default buffer size; a 3000-byte input takes reads of 1024, 1024 and 952
        // bytes.
        return copyStream(inputStream, outputStream, closeStreams, 1024);
    }

    public static long copyStream(InputStream inputStream, OutputStream outputStream, boolean closeStreams, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        try {
            while (true) {
                // The loop ends only on -1, so a read that returns 0 bytes just goes around again.
                int read = inputStream.read(buffer, 0, bufferSize);
                if (read == -1) {
                    break;
                }
                // The total is a long, so copies larger than Integer.MAX_VALUE bytes still count
                // correctly.
                total += read;
                outputStream.write(buffer, 0, read);
            }
            return total;
        } finally {
            // The finally block closes both streams when asked, whether the copy finished or
            // threw, and the copy's own exception is the one that propagates.
            if (closeStreams) {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        }
    }

    public static byte[] readInputStreamFully(InputStream inputStream, boolean closeStreams) throws IOException {
        // The whole stream is held in memory, so the input's size is limited by heap space.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        copyStream(inputStream, byteArrayOutputStream, closeStreams);
        return byteArrayOutputStream.toByteArray();
    }
}
