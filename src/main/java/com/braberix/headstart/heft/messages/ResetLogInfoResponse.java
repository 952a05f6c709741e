/*
 * Carries one integer status as a log-info reset response, encoded as the status followed by a
 * byte array that write leaves empty and read consumes without using.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResetLogInfoResponse extends Message {
  public final static Class messageClass = new ResetLogInfoResponse(0).getClass();
  public final int status;

  public ResetLogInfoResponse(int status) {
    super();
    this.status = status;
  }

  public String toString() {
    return "ResetLogInfoResponse {"
            + "status=" + status
            + "}";
  }

  public static class ResetLogInfoResponseCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);

      // Consumed only to advance the stream past the body; its contents are ignored.
      ByteArrayCodec.read(in);

      return new ResetLogInfoResponse(status);
    }

    public void write(Object object, OutputStream out) throws IOException {
      IntCodec.write(((ResetLogInfoResponse) object).status, out);
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
