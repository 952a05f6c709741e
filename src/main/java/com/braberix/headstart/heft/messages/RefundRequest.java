/*
 * Holds a refund's currency, amount, card-present flag and a customer reference kept in a
 * one-entry attribute map, and encodes them as a single byte array. Inside it come the
 * two-character currency, the amount and the flag, then, only when the formatted attributes are
 * non-empty, an empty string and the attribute text; the reader treats any bytes left after the
 * flag as that optional tail.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.StringEncoder;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.MapFormat;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.FixedStringCodec;
import com.braberix.util.io.codec.IntegerCodec;
import com.braberix.util.io.codec.StringCodec;
import com.braberix.util.io.codec.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RefundRequest extends Message {
    public final static Class messageClass = new RefundRequest(null, 0, false, null).getClass();
    public final String currencyCode;
    public final int amount;
    public final boolean cardPresent;
    public final Map attributes;


    public RefundRequest(String currencyCode, int amount, boolean cardPresent, String customerReference) {
        super();
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardPresent = cardPresent;
        // The map always gets the CustomerReference key, even when the reference is null.
        this.attributes = buildAttributes(customerReference);
    }

    private Map buildAttributes( String customerReference ) {
        Map map = new HashMap();
        map.put("CustomerReference", customerReference);
        return map;
    }

    public String toString() {
        return "RefundRequest{" +
                "currencyCode='" + currencyCode + '\'' +
                ", amount=" + amount +
                ", cardPresent=" + cardPresent +
                ", customerReference=" + (attributes.get("CustomerReference") != null && !((String) attributes.get("CustomerReference")).isEmpty()? attributes.get("CustomerReference") : "N/A" ) +
                '}';
    }

    public static class RefundRequestCodec implements DataCodec {
        public Object read(InputStream in) throws IOException {
            byte[] payload = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(payload);
            String currencyCode = FixedStringCodec.read(2, bais);
            int amount = IntegerCodec.read(bais);
            boolean cardPresent = BooleanCodec.read(bais);
            String customerReference = null;
            if (bais.available() > 0) {
                // Skips the empty string the writer puts before the attribute text.
                StringCodec.read("US-ASCII", bais);
                String attribute = TextCodec.read("US-ASCII", bais).trim();
                // Keeps what follows the first '=', so CustomerReference=ABC yields ABC; with no
                // '=' indexOf gives -1 and the whole trimmed text is kept.
                customerReference = attribute.substring(attribute.indexOf('=') + 1);
            }

            return new RefundRequest(currencyCode, amount, cardPresent, customerReference);
        }

        public void write(Object object, OutputStream out) throws IOException {
            RefundRequest req = (RefundRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            FixedStringCodec.write(req.currencyCode, baos);
            IntegerCodec.write(req.amount, baos);
            BooleanCodec.write(req.cardPresent, baos);

            // cus ref
            String s = MapFormat.format(req.attributes);

            // When nothing is formatted the tail is left out, and the reader then sees no bytes
            // after the flag and returns a null reference.
            if (null != s && !s.isEmpty()) {
                StringCodec.write("", "US-ASCII", baos);
                TextCodec.write(s, new StringEncoder(), "US-ASCII", baos);
            }

            // The whole buffer goes out as one byte array, which read unpacks from its own
            // in-memory stream.
            ByteArrayCodec.write(baos.getBuffer(), 0, baos.size(), out);
        }
    }
}
