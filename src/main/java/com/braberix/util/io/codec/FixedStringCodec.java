package com.braberix.util.io.codec;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A string of digits packed two to a byte (BCD): "0826" is written as 0x08 0x26.
 */
public class FixedStringCodec {

    /**
     * Reads length bytes and returns their 2 * length digits.
     */
    public static String read(int length, InputStream in) throws IOException {
        byte[] bytes = IOTools.read(new byte[length], in);
        StringBuffer digits = new StringBuffer(2 * length);
        for (int i = 0; i < length; i++) {
            digits.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16));
            digits.append(Character.forDigit(bytes[i] & 0x0F, 16));
        }
        return digits.toString();
    }

    public static void write(String digits, OutputStream out) throws IOException {
        for (int i = 0; i < digits.length(); i += 2) {
            out.write((Character.digit(digits.charAt(i), 16) << 4) | Character.digit(digits.charAt(i + 1), 16));
        }
    }
}
