/*
 * Holds a disconnect reply's status and encodes it as an int followed by a byte array that is
 * always written empty and discarded on read.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisconnectResponse extends Message {

	public DisconnectResponse(int status) {
		this.status = status;
	}

	public static final Class messageClass = new DisconnectResponse(0).getClass();

	public final int status;

	@Override
	public String toString() {
		return "DisconnectResponse {status=" + status + "} " + super.toString();
	}

	public static class DisconnectResponseCodec implements DataCodec {

		public Object read(InputStream inp) throws IOException {
			int status = IntCodec.read(inp);
			// The byte array is read only to consume it from the stream; its content is ignored.
			ByteArrayCodec.read(inp);
			return new DisconnectResponse(status);
		}

		public void write(Object obj, OutputStream out) throws IOException {
			DisconnectResponse message = (DisconnectResponse) obj;
			IntCodec.write(message.status, out);
			ByteArrayCodec.write(new byte[0], out);
		}

	}
}
