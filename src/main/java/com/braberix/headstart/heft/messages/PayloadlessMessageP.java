package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PayloadlessMessageP extends Message {

    public static final Class messageClass = new PayloadlessMessageP().getClass();

    public static class PayloadlessMessagePCodec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            ByteArrayCodec.read(in);
            return new PayloadlessMessageP();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            PayloadlessMessageP message = (PayloadlessMessageP) object;
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
