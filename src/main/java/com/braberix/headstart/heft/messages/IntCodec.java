/*
 * Reads and writes a status as four upper-case hex ASCII digits, for example 19 as "0013"; only
 * values 0 to 0xFFFF keep that width.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message status: 4 hex ASCII digits.
 */
public class IntCodec {
    private static final int DIGITS = 4;

    public static int read(InputStream in) throws IOException {
        return Integer.parseInt(new String(IOTools.read(new byte[DIGITS], in), "US-ASCII"), 16);
    }

    public static void write(int value, OutputStream out) throws IOException {
        out.write(String.format("%04X", value).getBytes("US-ASCII"));
    }
}
