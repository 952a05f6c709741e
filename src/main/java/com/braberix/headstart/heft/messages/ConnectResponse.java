/*
 * Carries a single integer status as a response message, and its nested codec moves it on and off
 * a stream as the status followed by a byte array that is always written empty and skipped on
 * read.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectResponse extends Message {
  /**
   * The class object for this message type, obtained from a throwaway instance built with status
   * 0.
   */
  public final static Class messageClass = new ConnectResponse(0).getClass();
  public final int status;

  public ConnectResponse(int status) {
    super();
    this.status = status;
  }

  public String toString() {
    return "ConnectResponse {"
        + "status=" + status
        + "} "
        + super.toString();
  }

  public static class ConnectResponseCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);

      // the response data is read and discarded
      ByteArrayCodec.read(in);

      return new ConnectResponse(status);
    }

    public void write(Object object, OutputStream out) throws IOException {
      IntCodec.write(((ConnectResponse) object).status, out);
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
