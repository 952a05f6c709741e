/*
 * Each byte is read with IOTools.read, so a stream that ends early raises EOFException rather than
 * giving a short value.
 */
package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A short as two bytes, high byte first.
 */
public class ShortCodec {

    public static short read(InputStream in) throws IOException {
        return (short) ((IOTools.read(in) << 8) | IOTools.read(in));
    }

    public static void write(short value, OutputStream out) throws IOException {
        // OutputStream.write keeps only the low eight bits, so -2 (0xFFFE) goes out as 0xFF, 0xFE.
        out.write(value >> 8);
        out.write(value);
    }
}
