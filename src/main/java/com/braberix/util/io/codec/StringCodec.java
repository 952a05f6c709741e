package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A string as its length in bytes (a short, see ShortCodec) followed by its bytes in the charset.
 */
public class StringCodec {

    public static String read(String charset, InputStream in) throws IOException {
        byte[] bytes = IOTools.read(new byte[ShortCodec.read(in) & 0xFFFF], in);
        return new String(bytes, charset);
    }

    public static void write(String s, String charset, OutputStream out) throws IOException {
        byte[] bytes = s.getBytes(charset);
        ShortCodec.write((short) bytes.length, out);
        out.write(bytes);
    }
}
