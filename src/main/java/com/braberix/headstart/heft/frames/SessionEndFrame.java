package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Session end frame sent to interrupt a communication session. <p>
 * It is sent when a frame could not be delivered within the allowed attempts.
 */
public class SessionEndFrame extends Frame {
    /**
     * TYPE is this frame's key in FrameCodec. The frame has no body, so its codec reads nothing
     * after the header.
     */
    public static final Class TYPE = new SessionEndFrame().getClass();

    public String toString() {
        return "SessionEnd [DLE EOT]";
    }

    public static class SessionEndFrameCodec implements DataCodec {

        public Object read(InputStream input) throws IOException {
            return new SessionEndFrame();
        }

        /**
         * Nothing is written because the header is the whole frame.
         */
        public void write(Object object, OutputStream output) throws IOException {
        }
    }
}
