package com.braberix.util.io;

/**
 * A byte array output stream whose buffer and write position are open to the caller.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    /**
     * Returns the internal buffer; only the first size() bytes are valid.
     */
    public byte[] getBuffer() {
        return buf;
    }

    public int getPosition() {
        return count;
    }

    /**
     * Moves the write position; bytes past it are dropped.
     */
    public void setPosition(int position) {
        count = position;
    }

    public boolean endsWith(byte[] suffix) {
        if (suffix.length > count) return false;
        for (int i = 0; i < suffix.length; i++) {
            if (buf[count - suffix.length + i] != suffix[i]) return false;
        }
        return true;
    }
}
