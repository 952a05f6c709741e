/*
 * Encodes a status and log text as a four-digit hex status followed by one length-prefixed block.
 * That block holds the text as a UTF-8 string through StringCodec when the status is SUCCESS (1),
 * and is empty otherwise.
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

public class GetLogInfoResponse extends Message {

    public static final Class messageClass = new GetLogInfoResponse(0, null).getClass();

    public final int status;
    public final String logInfo;

    public GetLogInfoResponse(int status, String logInfo) {
        this.status = status;
        this.logInfo = logInfo;
    }

    @Override
    public String toString() {
        return "GetLogInfoResponse {status=" + status +
                ", logInfo='" + logInfo + '\'' +
                "} " + super.toString();
    }

    public static class GetLogInfoResponseCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            // The block is read before the status is checked, so a failed response still leaves
            // the stream past its payload.
            byte[] bytes = ByteArrayCodec.read(in);
            String logInfo = null;
            // Any status other than 1, such as 0, gives a null logInfo and ignores the block's
            // contents.
            if (OperationStatus.failure(status)) {
                return new GetLogInfoResponse(status, logInfo);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            logInfo = StringCodec.read("UTF-8", bais);
            return new GetLogInfoResponse(status, logInfo);
        }

        public void write(Object object, OutputStream out) throws IOException {
            GetLogInfoResponse message = (GetLogInfoResponse) object;
            IntCodec.write(message.status, out);
            // The failure branch writes "000000", which read() consumes and discards, so a failed
            // response round-trips with null log text.
            if (OperationStatus.failure(message.status)) {
                byte[] bytes = {};
                ByteArrayCodec.write(bytes, out);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                StringCodec.write(message.logInfo, "UTF-8", baos);
                // Only the first baos.size() bytes of the backing buffer are written.
                byte[] bytes = baos.getBuffer();
                ByteArrayCodec.write(bytes, 0, baos.size(), out);
            }
        }
    }
}
