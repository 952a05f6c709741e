package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PayloadlessMessageF extends Message {
    public static final Class messageClass = new PayloadlessMessageF().getClass();

    public static class PayloadlessMessageFCodec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            ByteArrayCodec.read(in);
            return new PayloadlessMessageF();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            PayloadlessMessageF message = (PayloadlessMessageF) object;
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
