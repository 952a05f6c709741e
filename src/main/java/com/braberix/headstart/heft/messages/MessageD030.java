package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageD030 extends Message {
    public static final Class messageClass = (new MessageD030()).getClass();

    public static class MessageD030Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            ByteArrayCodec.read(in);
            return new MessageD030();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
