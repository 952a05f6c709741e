/*
 * Byte array helpers: toString gives upper case hex through HexFormat, while equals and hashCode
 * compare and hash by content through Arrays.
 */
package com.braberix.util;

import java.util.Arrays;

public class ArrayTools {

    public static String toString(byte[] bytes) {
        return HexFormat.formatData(bytes, 0, bytes.length);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static int hashCode(byte[] bytes) {
        return Arrays.hashCode(bytes);
    }
}
