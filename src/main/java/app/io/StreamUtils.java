/*
 * Copies a stream into another stream or into a file in 8 KB chunks. Every stream involved is
 * closed when the copy ends or fails.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copies. Both methods close the streams they are given.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        try (InputStream in = input; OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int n;
            // Copying ends when read returns -1 at end of stream, and also on a read of 0 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void copyToFile(InputStream input, File file) throws IOException {
        try (InputStream in = input) {
            // copy closes the new FileOutputStream, and it also closes in, which the outer try
            // then closes again.
            copy(in, new FileOutputStream(file));
        }
    }
}
