/*
 * A message that carries only a status: four hex digits, then a length-prefixed block that is
 * written empty and discarded on read.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Without an accept() override, it reaches no visitor.
 */
public class MessageD001 extends Message {

    public static final Class messageClass = new MessageD001(0).getClass();

    public final int status;

    public MessageD001(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "MessageD001 {status=" + status +
                "} " + super.toString();
    }

    public static class MessageD001Codec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            ByteArrayCodec.read(in);
            // Any payload bytes are dropped, so a decoded message holds only the status.
            return new MessageD001(status);
        }

        public void write(Object object, OutputStream out) throws IOException {
            MessageD001 message = (MessageD001) object;
            IntCodec.write(message.status, out);
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
