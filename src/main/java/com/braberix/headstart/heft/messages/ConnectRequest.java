/*
 * Carries a request to open a connection to a remote address and port within a timeout, and
 * encodes it as one payload block through ConnectRequestCodec. The codec packs the address as
 * US-ASCII text followed by two 16-bit fields, port then timeout. read unpacks them in that same
 * order, so write and read must keep it. accept hands the message to a ConnectRequestVisitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ShortCodec;
import com.braberix.util.io.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectRequest extends Message {

    /**
     * Equal to ConnectRequest.class; MessageCodec uses it as the lookup key for code H000.
     */
    public static final Class messageClass = new ConnectRequest(null, 0, 0).getClass();

    public final int remotePort;
    public final int timeoutSeconds;
    public final String remoteAddress;

    public ConnectRequest(String remoteAddress, int remotePort, int timeoutSeconds) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The visitor must implement ConnectRequestVisitor, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void accept(Visitor visitor) throws Exception {
        ((ConnectRequestVisitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "ConnectRequest{" +
                "remoteAddress='" + remoteAddress + '\'' +
                ", remotePort=" + remotePort +
                ", timeoutSeconds=" + timeoutSeconds +
                '}';
    }

    public static interface ConnectRequestVisitor extends Message.Visitor {
        public void visit(ConnectRequest connectRequest) throws Exception;
    }

    public static class ConnectRequestCodec implements DataCodec {

        /**
         * The whole payload block is read first and the fields are parsed from an in-memory stream
         * over it, so the field reads stay inside that block.
         */
        public Object read(InputStream in) throws IOException {
            byte[] bytes = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            String remoteAddress = StringCodec.read("US-ASCII", bais);
            // Masking with 0xFFFF reads the 16-bit field as unsigned, so a stored 0xFFFF gives
            // 65535 rather than -1.
            int remotePort = ShortCodec.read(bais) & 0xFFFF;
            int timeoutSeconds = ShortCodec.read(bais) & 0xFFFF;
            return new ConnectRequest(remoteAddress, remotePort, timeoutSeconds);
        }

        public void write(Object object, OutputStream out) throws IOException {
            ConnectRequest message = (ConnectRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StringCodec.write(message.remoteAddress, "US-ASCII", baos);
            // The short casts keep only the low 16 bits, so only ports and timeouts from 0 to
            // 65535 round-trip; a port of 70000 would be written as 4464.
            ShortCodec.write((short) message.remotePort, baos);
            ShortCodec.write((short) message.timeoutSeconds, baos);
            byte[] bytes = baos.getBuffer();
            // Only the first baos.size() bytes are passed on, whatever the length of the array
            // that getBuffer returns.
            ByteArrayCodec.write(bytes, 0, baos.size(), out);
        }
    }
}
