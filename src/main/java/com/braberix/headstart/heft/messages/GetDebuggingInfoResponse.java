/*
 * Carries a status and, on success, a UTF-8 debug text. The codec always writes the status first
 * and then one payload block. That block is empty when OperationStatus.failure reports the status
 * as failed, and otherwise holds the encoded text. read mirrors this, so debugInfo is null for
 * failed statuses.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetDebuggingInfoResponse extends Message {

    public static final Class messageClass = new GetDebuggingInfoResponse(0, null).getClass();

    public final int status;
    public final String debugInfo;

    public GetDebuggingInfoResponse(int status, String debugInfo) {
        this.status = status;
        this.debugInfo = debugInfo;
    }

    @Override
    public String toString() {
        return "GetDebuggingInfoResponse {status=" + status +
                ", debugInfo='" + debugInfo + '\'' +
                "} " + super.toString();
    }

    public static class GetDebuggingInfoResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            byte[] bytes = ByteArrayCodec.read(in);
            String debugInfo = null;
            // The payload block was already read above, so returning early still leaves the stream
            // at the next message; any bytes in that block are dropped.
            if (OperationStatus.failure(status)) {
                return new GetDebuggingInfoResponse(status, debugInfo);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            debugInfo = StringCodec.read("UTF-8", bais);
            return new GetDebuggingInfoResponse(status, debugInfo);
        }

        public void write(Object object, OutputStream out) throws IOException {
            GetDebuggingInfoResponse message = (GetDebuggingInfoResponse) object;
            IntCodec.write(message.status, out);
            // This test must match the one in read, or the reader would try to parse text from an
            // empty block or drop a text block.
            if (OperationStatus.failure(message.status)) {
                byte[] bytes = {};
                ByteArrayCodec.write(bytes, out);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StringCodec.write(message.debugInfo, "UTF-8", baos);
                byte[] bytes = baos.getBuffer();
                ByteArrayCodec.write(bytes, 0, baos.size(), out);
            }
        }
    }
}
