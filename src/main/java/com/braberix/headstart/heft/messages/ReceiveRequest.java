/*
 * Carries a data length and a timeout in seconds. Its codec packs them as two 16-bit fields in one
 * payload block, dataLength first. accept hands the message to a ReceiveRequestVisitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReceiveRequest extends Message {

    /**
     * Equal to ReceiveRequest.class; the constructor arguments have no effect on it.
     */
    public static final Class messageClass = new ReceiveRequest(0, 0).getClass();

    public final int dataLength;
    public final int timeoutSeconds;

    public ReceiveRequest(int dataLength, int timeoutSeconds) {
        this.dataLength = dataLength;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Throws ClassCastException unless the visitor implements ReceiveRequestVisitor.
     */
    @Override
    public void accept(Visitor visitor) throws Exception {
        ((ReceiveRequestVisitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "ReceiveRequest{" +
                "dataLength=" + dataLength +
                ", timeoutSeconds=" + timeoutSeconds +
                '}';
    }

    public static interface ReceiveRequestVisitor extends Message.Visitor {
        public void visit(ReceiveRequest response) throws Exception;
    }

    public static class ReceiveRequestCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            byte[] bytes = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // Both fields are masked to the range 0 to 65535, so a stored 0x8000 reads as 32768
            // rather than -32768.
            int dataLength = ShortCodec.read(bais) & 0xFFFF;
            int timeout = ShortCodec.read(bais) & 0xFFFF;
            return new ReceiveRequest(dataLength, timeout);
        }

        public void write(Object object, OutputStream out) throws IOException {
            ReceiveRequest message = (ReceiveRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Values above 65535 lose their high bits here; for example, a dataLength of 65536 is
            // sent as 0. Field order must match read.
            ShortCodec.write((short) message.dataLength, baos);
            ShortCodec.write((short) message.timeoutSeconds, baos);
            byte[] bytes = baos.getBuffer();
            ByteArrayCodec.write(bytes, 0, baos.size(), out);
        }
    }
}
