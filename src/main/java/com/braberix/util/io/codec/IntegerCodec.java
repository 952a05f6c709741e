/*
 * Writes and reads a 32-bit int as four big-endian bytes.
 */
package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An int as four bytes, high byte first.
 */
public class IntegerCodec {

    public static int read(InputStream in) throws IOException {
        // IOTools.read yields 0 to 255, so shifting the first byte left by 24 restores the sign: a
        // first byte of 0xFF gives a negative int.
        return (IOTools.read(in) << 24) | (IOTools.read(in) << 16) | (IOTools.read(in) << 8) | IOTools.read(in);
    }

    public static void write(int value, OutputStream out) throws IOException {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }
}
