/*
 * Negative acknowledgment frame without a body: its codec reads nothing and returns a new
 * instance, and writes nothing, so FrameCodec emits only its two-byte header.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Negative-acknowledgment frame.
 */
public class NegativeAcknowledgmentFrame extends Frame {
    /**
     * Equals NegativeAcknowledgmentFrame.class and serves as the key FrameCodec uses to find this
     * codec.
     */
    public static final Class TYPE = new NegativeAcknowledgmentFrame().getClass();

    public String toString() {
        return "NegativeAcknowledgment [DLE NAK]";
    }

    public static class NegativeAcknowledgmentFrameCodec implements DataCodec {

        public Object read(InputStream input) throws IOException {
            return new NegativeAcknowledgmentFrame();
        }

        public void write(Object object, OutputStream output) throws IOException {
        }
    }
}
