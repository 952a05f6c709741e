package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BytesCodec;
import com.braberix.util.io.codec.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * Carries raw data plus a timeout. On the wire the data comes first, then the timeout wrapped in a
 * small XML document, all inside one byte block.
 */
public class SignatureRequiredRequest extends Message {

    public static final Class messageClass = new SignatureRequiredRequest(null, 0).getClass();

    public final byte[] data;
    /**
     * The timeout travels as decimal text, so any int survives a round trip, unlike the 16-bit
     * fields of other messages.
     */
    public final int timeout;

    public SignatureRequiredRequest(byte[] data, int timeout) {
        this.data = data;
        this.timeout = timeout;
    }

    @Override
    public void accept(Visitor visitor) throws Exception {
        ((SignatureRequiredRequestVisitor) visitor).visit(this);
    }

    @Override
    public String toString() {
        String dataString = ArrayTools.toString(data);
        if (dataString.length() > 25) {
            dataString = dataString.substring(0, 25) + "...";
        }
        return "SignatureRequiredRequest{" +
                "timeout='" + timeout + '\'' +
                "merchantReceiptData=[" + dataString + "]}";
    }

    public static interface SignatureRequiredRequestVisitor extends Message.Visitor {
        public void visit(SignatureRequiredRequest response) throws Exception;
    }

    public static class SignatureRequiredRequestCodec implements DataCodec {

        private static final String ROOT_ELEMENT = "SignatureRequiredRequest";
        private static final String TIMEOUT_ELEMENT = "timeout";

        public Object read(InputStream in) throws IOException {
            byte[] bytes = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            byte[] data = BytesCodec.readBytes(bais);
            String xml = TextCodec.read("UTF-8", bais);
            // If the XML has no timeout element, the timeout is 0.
            int timeout = parseTimeout(xml);
            return new SignatureRequiredRequest(data, timeout);
        }

        /**
         * Expects a root SignatureRequiredRequest element with flat, text-only children. The root
         * name must match exactly, while timeout is matched ignoring case and the last one wins.
         * Other children are skipped with nextText, which fails on a child with nested elements.
         * Any parse error, including a non-numeric timeout, surfaces as an IOException wrapping
         * the cause.
         */
        int parseTimeout(String xml) throws IOException {
            int timeout = 0;
            KXmlParser parser = new KXmlParser();
            try {
                parser.setInput(new StringReader(xml));

                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, ROOT_ELEMENT);

                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (TIMEOUT_ELEMENT.equalsIgnoreCase(parser.getName())) {
                        timeout = Integer.parseInt(parser.nextText());
                    } else {
                        parser.nextText();
                    }
                }
                // Confirms the loop stopped at the root's own closing tag.
                parser.require(XmlPullParser.END_TAG, null, ROOT_ELEMENT);
                return timeout;
            } catch (Exception e) {
                throw new IOException(e);
            }

        }

        public void write(Object object, OutputStream out) throws IOException {
            SignatureRequiredRequest message = (SignatureRequiredRequest) object;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Data is written before the XML, which is the order read relies on.
            BytesCodec.writeBytes(message.data, baos);
            TextCodec.write(toXml(message.timeout), "UTF-8", baos);
            byte[] bytes = baos.getBuffer();
            ByteArrayCodec.write(bytes, 0, baos.size(), out);
        }

        /**
         * For 30 the body is SignatureRequiredRequest containing timeout with text "30", after a
         * UTF-8 declaration. No other elements are written.
         */
        String toXml(int timeout) throws IOException {
            KXmlSerializer serializer = new KXmlSerializer();
            StringWriter sw = new StringWriter();
            serializer.setOutput(sw);

            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, ROOT_ELEMENT);

            serializer.startTag(null, TIMEOUT_ELEMENT);
            serializer.text(Integer.toString(timeout));
            serializer.endTag(null, TIMEOUT_ELEMENT);

            serializer.endDocument();
            serializer.flush();
            return sw.toString();
        }
    }
}
