package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PED asks to close the connection to the bureau.
 */
public class EmptyRequest extends Message {
    public static final Class messageClass = new EmptyRequest().getClass();

    @Override
    public void accept(Message.Visitor visitor) throws Exception {
        ((Visitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "EmptyRequest";
    }

    public static interface Visitor extends Message.Visitor {
        public void visit(EmptyRequest request) throws Exception;
    }

    public static class EmptyRequestCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            ByteArrayCodec.read(in);
            return new EmptyRequest();
        }

        public void write(Object object, OutputStream out) throws IOException {
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
