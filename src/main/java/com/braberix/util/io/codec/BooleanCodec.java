package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A boolean as one byte: 1 for true, 0 for false.
 */
public class BooleanCodec {

    public static boolean read(InputStream in) throws IOException {
        return IOTools.read(in) != 0;
    }

    public static void write(boolean value, OutputStream out) throws IOException {
        out.write(value ? 1 : 0);
    }
}
