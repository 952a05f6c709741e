/*
 * Request carrying one log level, which its codec writes as a one-byte array and reads back from
 * the first byte.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetLogLevelRequest extends Message {
  public final static Class messageClass = new SetLogLevelRequest(0).getClass();
  public final int logLevel;

  public SetLogLevelRequest(int logLevel) {
    this.logLevel = logLevel;
  }

  public String toString() {
    return  "SetLogLevelRequest {"
            + "logLevel=" + logLevel
            + '}';
  }

  public static class SetLogLevelRequestCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      byte [] request = ByteArrayCodec.read(in);
      // An empty array makes request[0] throw ArrayIndexOutOfBoundsException.
      return new SetLogLevelRequest(request[0]);
    }

    public void write(Object object, OutputStream out) throws IOException {
      // Only levels from -128 to 127 survive the round trip: the cast keeps the low 8 bits and the
      // read sign-extends, so 200 comes back as -56.
      byte [] request = {(byte) ((SetLogLevelRequest) object).logLevel};
      ByteArrayCodec.write(request,out);
    }
  }
}
