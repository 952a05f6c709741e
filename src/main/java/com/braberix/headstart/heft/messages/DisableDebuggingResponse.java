/*
 * Carries a status code for disabling debugging. Its codec writes the status followed by an empty
 * payload block, and on read takes the status and discards whatever block follows.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisableDebuggingResponse extends Message {

    public static final Class messageClass = new DisableDebuggingResponse(0).getClass();

    public final int status;

    public DisableDebuggingResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DisableDebuggingResponse {status=" + status +
                "} " + super.toString();
    }

    public static class DisableDebuggingResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // The block is consumed even though it is ignored, so the stream stays aligned on the
            // next message.
            ByteArrayCodec.read(in);
            return new DisableDebuggingResponse(status);
        }

        public void write(Object object, OutputStream out) throws IOException {
            DisableDebuggingResponse message = (DisableDebuggingResponse) object;
            IntCodec.write(message.status, out);
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
