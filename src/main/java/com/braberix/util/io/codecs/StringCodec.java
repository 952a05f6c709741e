package com.braberix.util.io.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringCodec {

    public static String readString(String charset, InputStream in) throws IOException {
        return com.braberix.util.io.codec.StringCodec.read(charset, in);
    }

    public static void writeString(String s, String charset, OutputStream out) throws IOException {
        com.braberix.util.io.codec.StringCodec.write(s, charset, out);
    }
}
