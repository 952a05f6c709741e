/*
 * Message with no content; its codec reads and discards a byte array and writes an empty one
 * through ByteArrayCodec.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyMessage2 extends Message {
  /**
   * The same Class object as EmptyMessage2.class, taken from a throwaway instance.
   */
  public final static Class messageClass = new EmptyMessage2().getClass();

  public static class EmptyMessage2Codec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      ByteArrayCodec.read(in);
      return new EmptyMessage2();
    }

    public void write(Object object, OutputStream out) throws IOException {
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
