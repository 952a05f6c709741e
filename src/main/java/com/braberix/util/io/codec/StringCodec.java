package com.braberix.util.io.codec;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A string as its bytes in the charset, length-prefixed as BytesCodec writes them.
 */
public class StringCodec {

    public static String read(String charset, InputStream in) throws IOException {
        // Only bytes are stored, so the charset must match the one used to write.
        return new String(BytesCodec.readBytes(in), charset);
    }

    public static void write(String s, String charset, OutputStream out) throws IOException {
        // The prefix counts encoded bytes, not characters, so multi-byte charsets take more room.
        BytesCodec.writeBytes(s.getBytes(charset), out);
    }
}
