/*
 * Carries one integer status as a set-log-level response; its codec writes the status and an empty
 * byte array, and on read takes the status and skips the following byte array.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetLogLevelResponse extends Message {
  public final static Class messageClass = new SetLogLevelResponse(0).getClass();
  public final int status;

  public SetLogLevelResponse(int status) {
    this.status = status;
  }

  public String toString() {
    return  "SetLogLevelResponse {"
            + "status=" + status
            + '}';
  }

  public static class SetLogLevelResponseCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);

      // Skipping the body keeps the stream aligned for the next message.
      ByteArrayCodec.read(in);

      return new SetLogLevelResponse(status);
    }

    public void write(Object object, OutputStream out) throws IOException {
      IntCodec.write(((SetLogLevelResponse) object).status, out);
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
