/*
 * Defines a message with no fields, registered under F040, whose codec writes an empty payload
 * block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PayloadlessMessageC extends Message {
    public static final Class messageClass = (new PayloadlessMessageC()).getClass();

    public static class PayloadlessMessageCCodec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // The block is read and discarded so the next message starts at the right byte,
            // whatever the sender put in it.
            ByteArrayCodec.read(in);
            return new PayloadlessMessageC();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
