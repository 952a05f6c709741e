/*
 * Defines a message with no fields; its codec writes only an empty byte array and, when reading,
 * consumes one byte array and discards its contents before returning a new instance.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyMessage extends Message {
  public final static Class messageClass = new EmptyMessage().getClass();

  public static class EmptyMessageCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      ByteArrayCodec.read(in);
      return new EmptyMessage();
    }

    public void write(Object object, OutputStream out) throws IOException {
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
