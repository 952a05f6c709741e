package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.StringEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text filling the rest of the stream, in the charset, with no length.
 */
public class TextCodec {

    public static String read(String charset, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOTools.copy(in, bytes, 128);
        return bytes.toString(charset);
    }

    public static void write(String s, String charset, OutputStream out) throws IOException {
        out.write(s.getBytes(charset));
    }

    /**
     * Writes the text as the encoder gives it.
     */
    public static void write(String s, StringEncoder encoder, String charset, OutputStream out) throws IOException {
        write(encoder.encode(s), charset, out);
    }
}
