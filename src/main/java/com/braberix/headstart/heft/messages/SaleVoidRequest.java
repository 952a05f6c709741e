/*
 * Holds a sale void request: currency code, amount, card-present flag and the id of the
 * transaction to void. The codec writes the four fields in that order into a buffer and sends it
 * as one byte array; reading unwraps that array and reads the same four fields back in the same
 * order, the id as a US-ASCII string.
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

public class SaleVoidRequest extends Message {

	public SaleVoidRequest(String currencyCode, int amount, boolean cardPresent, String transactionId) {
		this.currencyCode = currencyCode;
		this.amount = amount;
		this.cardPresent = cardPresent;
		this.transactionId = transactionId;
	}

	public static final Class messageClass = new SaleVoidRequest(null, 0, false, null).getClass();

	@Override
	public String toString() {
		return "SaleVoidRequest{" + "currencyCode='" + currencyCode + '\'' + ", amount=" + amount
				+ ", cardPresent=" + cardPresent + ", transactionId='" + transactionId + '\'' + '}';
	}

	public final String currencyCode;

	public final int amount;

	public final boolean cardPresent;

	public final String transactionId;

	public static class SaleVoidRequestCodec implements DataCodec {
		public Object read(InputStream inp) throws IOException {
			// The whole body is read first, so the fields are decoded from memory and cannot
			// consume bytes beyond this message.
			byte[] bytes = ByteArrayCodec.read(inp);
			ByteArrayInputStream bytesInp = new ByteArrayInputStream(bytes);
			String currencyCode = FixedStringCodec.read(2, bytesInp);
			int amount = IntegerCodec.read(bytesInp);
			boolean cardPresent = BooleanCodec.read(bytesInp);
			String transactionId = StringCodec.read("US-ASCII", bytesInp);
			return new SaleVoidRequest(currencyCode, amount, cardPresent, transactionId);
		}

		public void write(Object obj, OutputStream out) throws IOException {
			SaleVoidRequest message = (SaleVoidRequest) obj;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			FixedStringCodec.write(message.currencyCode, buf);
			IntegerCodec.write(message.amount, buf);
			BooleanCodec.write(message.cardPresent, buf);
			// Field order must match read, which decodes currency, amount, flag and id
			// positionally.
			StringCodec.write(message.transactionId, "US-ASCII", buf);
			ByteArrayCodec.write(buf.getBuffer(), 0, buf.size(), out);
		}

	}
}
