package com.galtevio.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Stream copying and quiet closing of streams, cursors and file descriptors.
 */
public class IOUtils {

    /**
     * Copies the whole stream through a buffer of the given size. Neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    /**
     * Copies the whole stream, read as UTF-8 text, to the writer. Neither is closed.
     */
    public static long copy(InputStream in, Writer out, int bufferSize) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[bufferSize];
        long total = 0;
        int read;
        while ((read = reader.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    /**
     * Closes the stream, cursor or descriptor, ignoring null and any error on close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do; the resource is being discarded.
            } catch (RuntimeException e) {
                // Some cursors throw when already closed.
            }
        }
    }
}
