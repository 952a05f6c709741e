/*
 * Holds a sale request: a currency code, an amount, a card-present flag and a map with
 * CustomerReference and BudgetNumber entries. The codec packs the fields into one byte array; when
 * MapFormat renders the map as non-empty text it also appends an empty US-ASCII string and that
 * text. Reading restores only currency, amount and flag, and builds the request with null
 * reference values.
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

public class SaleRequest extends Message {
	public SaleRequest(String currencyCode, int amount, boolean cardPresent, String customerReference,
			String budgetNumber) {
		this.currencyCode = currencyCode;
		this.amount = amount;
		this.cardPresent = cardPresent;
		this.references = buildReferences(customerReference, budgetNumber);
	}

	/**
	 * Both keys are always present even when their values are null; toString shows N/A for a null
	 * or empty value.
	 */
	private Map buildReferences(String customerReference, String budgetNumber) {
		Map references = new HashMap();
		references.put("CustomerReference", customerReference);
		references.put("BudgetNumber", budgetNumber);
		return references;
	}

	public static final Class messageClass = new SaleRequest(null, 0, false, null, null).getClass();

	@Override
	public String toString() {
		return "SaleRequest{" + "currencyCode='" + currencyCode + '\'' + ", amount=" + amount + ", cardPresent="
				+ cardPresent + ", customerReference="
				+ ((references.get("CustomerReference") != null && !((String) references.get("CustomerReference")).isEmpty()) ? references
						.get("CustomerReference") : "N/A")
				+ ", budgetNumber="
				+ ((references.get("BudgetNumber") != null && !((String) references.get("BudgetNumber")).isEmpty()) ? references
						.get("BudgetNumber") : "N/A")
				+ '}';
	}

	public final String currencyCode;

	public final int amount;

	public final boolean cardPresent;

	public final Map references;

	public static class SaleRequestCodec implements DataCodec {
		public Object read(InputStream inp) throws IOException {
			byte[] bytes = ByteArrayCodec.read(inp);
			ByteArrayInputStream bytesInp = new ByteArrayInputStream(bytes);
			// Any bytes after the flag, such as the references section, stay unread in the local
			// stream.
			String currencyCode = FixedStringCodec.read(2, bytesInp);
			int amount = IntegerCodec.read(bytesInp);
			boolean cardPresent = BooleanCodec.read(bytesInp);
			return new SaleRequest(currencyCode, amount, cardPresent, null, null);
		}

		public void write(Object obj, OutputStream out) throws IOException {
			SaleRequest message = (SaleRequest) obj;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			FixedStringCodec.write(message.currencyCode, buf);
			IntegerCodec.write(message.amount, buf);
			BooleanCodec.write(message.cardPresent, buf);
			String references = MapFormat.format(message.references);
			// When the formatted text is null or empty, nothing follows the flag.
			if (null != references && !references.isEmpty()) {
				StringCodec.write("", "US-ASCII", buf);
				TextCodec.write(references, new StringEncoder(), "US-ASCII", buf);
			}

			// All fields go out wrapped as a single byte array, so a reader can take the whole
			// request body in one read.
			ByteArrayCodec.write(buf.getBuffer(), 0, buf.size(), out);
		}

	}
}
