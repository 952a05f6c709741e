/*
 * Reads and writes a length-prefixed byte block: six upper-case hex ASCII digits, then that many
 * bytes; 10 bytes, for example, go out as "00000A" followed by the bytes.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message payload: its length as 6 hex ASCII digits, then its bytes.
 */
public class ByteArrayCodec {
    private static final int LENGTH_DIGITS = 6;

    public static byte[] read(InputStream in) throws IOException {
        String length = new String(IOTools.read(new byte[LENGTH_DIGITS], in), "US-ASCII");
        return IOTools.read(new byte[Integer.parseInt(length, 16)], in);
    }

    public static void write(byte[] bytes, int off, int len, OutputStream out) throws IOException {
        // len must be at most 0xFFFFFF (16777215) to fit the six-digit prefix.
        out.write(String.format("%06X", len).getBytes("US-ASCII"));
        out.write(bytes, off, len);
    }

    public static void write(byte[] bytes, OutputStream out) throws IOException {
        write(bytes, 0, bytes.length, out);
    }
}
