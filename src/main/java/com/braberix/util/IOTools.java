package com.braberix.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOTools {

    /**
     * Closes the stream, ignoring any error.
     */
    public static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Fills the buffer from the stream, failing when the stream ends first.
     */
    public static byte[] read(byte[] buf, InputStream in) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n == -1) throw new EOFException();
            off += n;
        }
        return buf;
    }

    /**
     * Reads one byte, failing at the end of the stream.
     */
    public static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) throw new EOFException();
        return b;
    }

    /**
     * Copies the stream to its end.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
