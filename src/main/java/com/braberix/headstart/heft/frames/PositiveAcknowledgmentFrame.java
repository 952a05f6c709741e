/*
 * Positive acknowledgment frame without a body: its codec reads nothing and returns a new
 * instance, and writes nothing, so FrameCodec emits only its header.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Positive-acknowledgment frame.
 */
public class PositiveAcknowledgmentFrame extends Frame {
    /**
     * Equals PositiveAcknowledgmentFrame.class and serves as the registry key; WriteFrameExchange
     * treats an instance of this class as a successful send.
     */
    public static final Class TYPE = new PositiveAcknowledgmentFrame().getClass();

    public String toString() {
        return "PositiveAcknowledgment [DLE ACK]";
    }

    public static class PositiveAcknowledgmentFrameCodec implements DataCodec {

        public Object read(InputStream input) throws IOException {
            return new PositiveAcknowledgmentFrame();
        }

        public void write(Object object, OutputStream output) throws IOException {
        }
    }
}
