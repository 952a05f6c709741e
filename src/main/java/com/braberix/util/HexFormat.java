package com.braberix.util;

public class HexFormat {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Parses pairs of hex digits into bytes.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Writes len bytes from off as pairs of upper case hex digits.
     */
    public static String formatData(byte[] data, int off, int len) {
        StringBuffer buf = new StringBuffer(2 * len);
        for (int i = off; i < off + len; i++) {
            buf.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return buf.toString();
    }
}
