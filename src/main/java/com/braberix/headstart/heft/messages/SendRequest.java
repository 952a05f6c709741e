/*
 * Carries a timeout and a byte array to send. Its codec packs them into one payload block as a
 * 16-bit timeout followed by the data written through BytesCodec. toString shortens the data text,
 * and accept hands the message to a SendRequestVisitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BytesCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendRequest extends Message {

    public static final Class messageClass = new SendRequest(0, null).getClass();

    public final int timeoutSeconds;
    /**
     * The constructor stores the caller's array reference as given, so later changes to that array
     * show through this field.
     */
    public final byte[] data;

    public SendRequest(int timeoutSeconds, byte[] data) {
        this.timeoutSeconds = timeoutSeconds;
        this.data = data;
    }

    @Override
    public void accept(Visitor visitor) throws Exception {
        ((SendRequestVisitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        // Only the first 25 characters of the rendered array are kept, with "..." appended; a
        // 40-character rendering prints as its first 25 characters plus the ellipsis.
        String dataString = ArrayTools.toString(data);
        if (dataString.length() > 25) {
            dataString = dataString.substring(0, 25) + "...";
        }
        return "SendRequest{" +
                "timeoutSeconds=" + timeoutSeconds +
                ", data=" + dataString +
                '}';
    }

    public static interface SendRequestVisitor extends Message.Visitor {
        public void visit(SendRequest response) throws Exception;
    }

    public static class SendRequestCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            byte[] bytes = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // The 16-bit field is read as unsigned, so the timeout ranges from 0 to 65535.
            int timeoutInSeconds = ShortCodec.read(bais) & 0xFFFF;
            byte[] data = BytesCodec.readBytes(bais);
            return new SendRequest(timeoutInSeconds, data);
        }

        public void write(Object object, OutputStream out) throws IOException {
            SendRequest message = (SendRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The timeout goes first and the data second, matching the order read expects;
            // timeouts above 65535 keep only their low 16 bits.
            ShortCodec.write((short) message.timeoutSeconds, baos);
            BytesCodec.writeBytes(message.data, baos);
            byte[] bytes = baos.getBuffer();
            ByteArrayCodec.write(bytes, 0, baos.size(), out);
        }
    }
}
