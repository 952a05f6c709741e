/*
 * Defines a field-less reset-debugging request, keyed as D020 in MessageCodec, whose codec
 * exchanges only an empty payload block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResetDebuggingInfoRequest extends Message {
    public static final Class messageClass = new ResetDebuggingInfoRequest().getClass();

    public static class ResetDebuggingInfoRequestCodec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // Consumes the payload block without looking at it, keeping the stream aligned for the
            // following message.
            ByteArrayCodec.read(in);
            return new ResetDebuggingInfoRequest();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
