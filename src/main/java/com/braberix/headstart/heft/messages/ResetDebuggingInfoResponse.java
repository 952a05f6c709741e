/*
 * Carries one integer status as the response to a debugging-info reset; its codec writes the
 * status and an empty byte array, and reads the status back while discarding whatever byte array
 * follows.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResetDebuggingInfoResponse extends Message {
  public final static Class messageClass = new ResetDebuggingInfoResponse(0).getClass();
  public final int status;

  public ResetDebuggingInfoResponse(int status) {
    super();
    this.status = status;
  }

  public String toString() {
    // Appends the inherited toString after the closing brace.
    return "ResetDebuggingInfoResponse {"
            + "status=" + status
            + "} "
            + super.toString();
  }

  public static class ResetDebuggingInfoResponseCodec implements DataCodec {
    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);

      // The trailing byte array must still be consumed so the stream ends up past this message.
      ByteArrayCodec.read(in);

      return new ResetDebuggingInfoResponse(status);
    }

    public void write(Object object, OutputStream out) throws IOException {
      IntCodec.write(((ResetDebuggingInfoResponse) object).status, out);
      byte [] response = {};
      ByteArrayCodec.write(response,out);
    }
  }
}
