/*
 * The PED's final answer to a financial request, made of an int status and a
 * FinancialTransactionResult, with two codecs for its wire form. Both codecs write the status with
 * IntCodec and then a byte array with ByteArrayCodec. XmlCodec puts the result there as UTF-8 XML
 * under a FinancialTransactionResponse root. BasicCodec writes an empty array and reads back a
 * null result. accept passes the message to a FinancialResponse.Visitor, so the visitor given must
 * implement that subinterface.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * The PED's final answer to a financial request; it ends the transaction.
 */
public class FinancialResponse extends Message {

    /**
     * The same Class object as FinancialResponse.class, taken from a throwaway instance with a
     * null result.
     */
    public static final Class messageClass = new FinancialResponse(0, null).getClass();

    public final int status;
    public final FinancialTransactionResult result;

    public FinancialResponse(int status, FinancialTransactionResult result) {
        this.status = status;
        this.result = result;
    }

    /**
     * The cast throws ClassCastException when the visitor does not implement
     * FinancialResponse.Visitor.
     */
    @Override
    public void accept(Message.Visitor visitor) throws Exception {
        ((Visitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        return "FinancialResponse{status=" + status + ", result=" + result + '}';
    }

    public static interface Visitor extends Message.Visitor {
        public void visit(FinancialResponse response);
    }

    /**
     * Status and the transaction result as XML.
     */
    public static class XmlCodec implements DataCodec {

        private static final String ROOT_TAG = "FinancialTransactionResponse";
        private static final String FINANCIAL_STATUS_TAG = "FinancialStatus";
        private static final String TRANSACTION_STATUS_TAG = "TransactionStatus";
        private static final String CUSTOMER_RECEIPT_TAG = "CustomerReceipt";

        /**
         * Reads in the order write produces: status first, then the XML bytes decoded as UTF-8.
         */
        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            String xml = new String(ByteArrayCodec.read(in), "UTF-8");
            FinancialTransactionResult result = new FinancialTransactionResult();
            // A zero-length array, such as the one BasicCodec writes, gives a result with every
            // field null instead of a parse error.
            if (xml.length() > 0) {
                parseXml(xml, result);
            }
            return new FinancialResponse(status, result);
        }

        /**
         * Expects the root element first, then flat child elements whose names match ignoring
         * case. A wrong root, a child with nested elements or any other parser error becomes an
         * IOException.
         */
        void parseXml(String xml, FinancialTransactionResult result) throws IOException {
            KXmlParser parser = new KXmlParser();
            try {
                parser.setInput(new StringReader(xml));
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
                // The loop ends when nextTag reaches an end tag, which for well-formed input is
                // the root's.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (FINANCIAL_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
                        result.financialStatus = parser.nextText();
                    } else if (TRANSACTION_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
                        result.transactionStatus = parser.nextText();
                    } else if (CUSTOMER_RECEIPT_TAG.equalsIgnoreCase(parser.getName())) {
                        result.customerReceipt = parser.nextText();
                    } else {
                        // Unknown children are skipped by consuming their text up to their end
                        // tag.
                        parser.nextText();
                    }
                }
                // Makes sure the loop stopped at the root's own closing tag.
                parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Mirrors read: the status, then the XML text as one UTF-8 byte array.
         */
        public void write(Object obj, OutputStream out) throws IOException {
            FinancialResponse message = (FinancialResponse) obj;
            IntCodec.write(message.status, out);
            // message.result must not be null, because toXml reads its fields.
            byte[] data = toXml(message.result).getBytes("UTF-8");
            ByteArrayCodec.write(data, 0, data.length, out);
        }

        /**
         * With only financialStatus "APPROVED" set, the text is the XML declaration followed by
         * <FinancialTransactionResponse><FinancialStatus>APPROVED</FinancialStatus></FinancialTransactionResponse>.
         */
        String toXml(FinancialTransactionResult result) throws IOException {
            KXmlSerializer serializer = new KXmlSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, ROOT_TAG);
            writeString(serializer, FINANCIAL_STATUS_TAG, result.financialStatus);
            writeString(serializer, TRANSACTION_STATUS_TAG, result.transactionStatus);
            writeString(serializer, CUSTOMER_RECEIPT_TAG, result.customerReceipt);
            serializer.endTag(null, ROOT_TAG);
            serializer.endDocument();
            // Pushes anything the serializer still holds into the writer before its contents are
            // taken.
            serializer.flush();
            return writer.toString();
        }

        private void writeString(KXmlSerializer serializer, String tag, String value) throws IOException {
            // Null fields get no element at all, so parseXml leaves them null again and nulls
            // survive the round trip.
            if (null != value) {
                serializer.startTag(null, tag);
                serializer.text(value);
                serializer.endTag(null, tag);
            }
        }
    }

    /**
     * Status alone.
     */
    public static class BasicCodec implements DataCodec {

        /**
         * The byte array is read and discarded so the stream ends up after the whole message; the
         * result is always null.
         */
        public Object read(InputStream in) throws IOException {
            int status = IntCodec.read(in);
            ByteArrayCodec.read(in);
            return new FinancialResponse(status, null);
        }

        public void write(Object obj, OutputStream out) throws IOException {
            IntCodec.write(((FinancialResponse) obj).status, out);
            // The empty array keeps the two-part layout that both read methods expect.
            ByteArrayCodec.write(new byte[0], out);
        }
    }
}
