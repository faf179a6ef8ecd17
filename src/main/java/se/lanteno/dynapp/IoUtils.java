/*
 * Small stream and file helpers: quiet closing, buffered copying, whole-stream reads as bytes or
 * UTF-8 text, recursive deletion and wrapping of exceptions as IOException.
 */
package se.lanteno.dynapp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
    /**
     * Accepts null. Only IOException is swallowed; any other exception from close still
     * propagates.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException io) {
            // pass
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        int count;
        // Uses a 16 KiB buffer; neither stream is closed or flushed here, which is left to the
        // caller.
        byte[] buffer = new byte[0x4000];
        while ((count = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    public static void deleteRecursively(File dir) {
        // dir must be an existing directory, since list() returns null otherwise and the loop
        // throws. Failed deletions are not reported.
        for (String fileName : dir.list()) {
            File file = new File(dir, fileName);
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }

    public static IOException toIOException(Throwable t) {
        // An IOException passes through unchanged; anything else is wrapped with its message and
        // kept as the cause.
        if (t instanceof IOException) {
            return (IOException) t;
        } else {
            IOException io = new IOException(t.getMessage());
            io.initCause(t);
            return io;
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copy(in, out);
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }
}
