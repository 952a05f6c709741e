/*
 * Holds a refund void's currency, amount, card-present flag and the transaction id it refers to,
 * and its codec packs them into one byte array. Fields are written into an in-memory buffer in a
 * fixed order and read back in that same order from the array, so the two methods must change
 * together.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.FixedStringCodec;
import com.braberix.util.io.codec.IntegerCodec;
import com.braberix.util.io.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RefundVoidRequest extends Message {

    public final static Class messageClass = new RefundVoidRequest(null, 0, false, null).getClass();
    public final String currencyCode;
    public final int amount;
    public final boolean cardPresent;
    public final String transactionId;


    public RefundVoidRequest(String currencyCode, int amount, boolean cardPresent, String transactionId) {
        super();
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardPresent = cardPresent;
        this.transactionId = transactionId;
    }

    public String toString() {
        return "RefundVoidRequest{" +
                "currencyCode='" + currencyCode + '\'' +
                ", amount=" + amount +
                ", cardPresent=" + cardPresent +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }

    public static class RefundVoidRequestCodec implements DataCodec {
        public Object read(InputStream in) throws IOException {
            byte[] payload = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(payload);
            // The reader takes exactly two characters, so currency codes are expected to be that
            // long when written.
            String currencyCode = FixedStringCodec.read(2, bais);
            int amount = IntegerCodec.read(bais);
            boolean cardPresent = BooleanCodec.read(bais);
            // The transaction id is the last field; nothing follows it inside the array.
            String transactionId = StringCodec.read("US-ASCII", bais);

            return new RefundVoidRequest(currencyCode, amount, cardPresent, transactionId);
        }

        public void write(Object object, OutputStream out) throws IOException {
            RefundVoidRequest req = (RefundVoidRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            FixedStringCodec.write(req.currencyCode, baos);
            IntegerCodec.write(req.amount, baos);
            BooleanCodec.write(req.cardPresent, baos);
            StringCodec.write(req.transactionId, "US-ASCII", baos);

            // Passing size limits the output to the bytes actually written into the buffer.
            ByteArrayCodec.write(baos.getBuffer(), 0, baos.size(), out);

        }
    }
}
