package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte array as its length (a short, see ShortCodec) followed by its bytes.
 */
public class BytesCodec {

    public static byte[] readBytes(InputStream in) throws IOException {
        // The prefix is read as unsigned, so a length of 0xFFFF means 65535 bytes rather than -1.
        return IOTools.read(new byte[ShortCodec.read(in) & 0xFFFF], in);
    }

    public static void writeBytes(byte[] bytes, OutputStream out) throws IOException {
        // Readers mask the prefix with 0xFFFF, so lengths up to 65535 read back correctly.
        ShortCodec.write((short) bytes.length, out);
        out.write(bytes);
    }
}
