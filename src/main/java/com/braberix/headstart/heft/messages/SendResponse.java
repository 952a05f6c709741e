/*
 * Carries one status code. Its codec writes the status and then an empty payload block, and read
 * takes the status and skips one block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendResponse extends Message {

    public static final Class messageClass = new SendResponse(0).getClass();

    public final int status;

    public SendResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SendResponse {status=" + status +
                "} " + super.toString();
    }

    public static class SendResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // Skipping the block matters even when it is empty, since the next message begins
            // after it.
            ByteArrayCodec.read(in);
            return new SendResponse(status);
        }

        public void write(Object object, OutputStream out) throws IOException {
            SendResponse message = (SendResponse) object;
            IntCodec.write(message.status, out);
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
