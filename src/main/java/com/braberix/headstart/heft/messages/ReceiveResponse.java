/*
 * Carries a status and a data block: four hex digits, then the data as one length-prefixed block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bureau data handed to the PED; no data when it could not be received.
 */
public class ReceiveResponse extends Message {

    /**
     * Equals ReceiveResponse.class, taken from a throwaway instance.
     */
    public static final Class messageClass = new ReceiveResponse(0, null).getClass();

    public final int status;
    public final byte[] data;

    public ReceiveResponse(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ReceiveResponse {status=" + status +
                ", data=" + ArrayTools.toString(data) +
                "} " + super.toString();
    }

    public static class ReceiveResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // The block length comes from its six-digit prefix, and the bytes are taken as they
            // are.
            byte[] data = ByteArrayCodec.read(in);
            return new ReceiveResponse(status, data);
        }

        public void write(Object object, OutputStream out) throws IOException {
            ReceiveResponse message = (ReceiveResponse) object;
            IntCodec.write(message.status, out);
            // A null data field is written as an empty block, "000000", so an answer without data
            // still has a well-formed payload.
            ByteArrayCodec.write(message.data == null ? new byte[0] : message.data, out);
        }
    }
}
