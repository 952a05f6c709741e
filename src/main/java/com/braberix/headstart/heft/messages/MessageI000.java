package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageI000 extends Message {
    public static final Class messageClass = (new MessageI000()).getClass();

    public static class MessageI000Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            ByteArrayCodec.read(in);
            return new MessageI000();
        }

        @Override
        public void write(Object object, OutputStream out) throws IOException {
            byte[] bytes = {};
            ByteArrayCodec.write(bytes, out);
        }
    }
}
