/*
 * Asks for the bureau connection to be closed and carries no data: write() sends an empty block,
 * "000000", and read() consumes a block and drops its contents.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PED asks to close the connection to the bureau.
 */
public class DisconnectRequest extends Message {
    public static final Class messageClass = new DisconnectRequest().getClass();

    /**
     * Dispatches to DisconnectRequest.Visitor; any other visitor type makes the cast fail with
     * ClassCastException.
     */
    @Override
    public void accept(Message.Visitor visitor) throws Exception {
        ((Visitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "DisconnectRequest";
    }

    public static interface Visitor extends Message.Visitor {
        public void visit(DisconnectRequest request) throws Exception;
    }

    public static class DisconnectRequestCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            // The payload is still read so that the stream ends up past this message.
            ByteArrayCodec.read(in);
            return new DisconnectRequest();
        }

        public void write(Object object, OutputStream out) throws IOException {
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
