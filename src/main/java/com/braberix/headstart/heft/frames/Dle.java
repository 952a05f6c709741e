package com.braberix.headstart.heft.frames;

import java.io.ByteArrayOutputStream;

/**
 * DLE (data link escape) control character; a DLE in the data is sent doubled.
 */
public class Dle {
    public static final int DLE = 0x10;

    public static boolean isDle(int b) {
        return b == DLE;
    }

    public static void writeDuplicated(ByteArrayOutputStream out) {
        out.write(DLE);
        out.write(DLE);
    }
}
