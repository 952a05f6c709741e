/*
 * Carries one status code answering a signature-required request. The codec writes the status
 * followed by an empty payload block, and reads back the status while discarding one block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SignatureRequiredResponse extends Message {

    public static final Class messageClass = new SignatureRequiredResponse(0).getClass();

    public final int status;

    public SignatureRequiredResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SignatureRequiredResponse {status=" + status +
                "} " + super.toString();
    }

    public static class SignatureRequiredResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // The trailing block must be consumed so the stream is left at the start of the next
            // message.
            ByteArrayCodec.read(in);
            return new SignatureRequiredResponse(status);
        }

        public void write(Object object, OutputStream out) throws IOException {
            SignatureRequiredResponse message = (SignatureRequiredResponse) object;
            IntCodec.write(message.status, out);
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
