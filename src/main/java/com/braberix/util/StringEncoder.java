package com.braberix.util;

/**
 * Prepares text for a US-ASCII field: characters outside ASCII are dropped.
 */
public class StringEncoder {

    public String encode(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) buf.append(c);
        }
        return buf.toString();
    }
}
