package com.braberix.util.io.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextCodec {

    public static String readText(String charset, InputStream in) throws IOException {
        return com.braberix.util.io.codec.TextCodec.read(charset, in);
    }

    public static void writeText(String s, String charset, OutputStream out) throws IOException {
        com.braberix.util.io.codec.TextCodec.write(s, charset, out);
    }
}
