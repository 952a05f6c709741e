package com.braberix.util.io.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShortCodec {

    public static short readShort(InputStream in) throws IOException {
        return com.braberix.util.io.codec.ShortCodec.read(in);
    }

    public static void writeShort(short value, OutputStream out) throws IOException {
        com.braberix.util.io.codec.ShortCodec.write(value, out);
    }
}
