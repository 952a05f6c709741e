/*
 * Carries a command as a numeric type plus an optional value, and sends it as a UTF-8 XML document
 * inside one payload block. write maps commandType to an XmlCommandType and builds a document
 * whose root is the command tag, with at most one value child. read parses such a document back
 * into type and value. XmlCommandType links each command tag to its value tag and code.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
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

public class XmlCommandRequest extends Message {

    /**
     * Equal to XmlCommandRequest.class, used as MessageCodec's key for C000.
     */
    public static final Class messageClass = new XmlCommandRequest(null, 0).getClass();
    public final String elementValue;
    public final int commandType;

    public XmlCommandRequest(String elementValue, int commandType) {
        this.elementValue = elementValue;
        this.commandType = commandType;

    }

    @Override
    public String toString() {
        String toString = "XMLCommandRequest{'" +
                ", type=" + commandType;
        if (null != elementValue) {
            toString += "elementValue='" + elementValue + '\'';
        }
        toString += '}';
        return toString;
    }

    public static class XmlCommandRequestCodec implements DataCodec {

        public Object read(InputStream in) throws IOException {
            byte[] bytes = ByteArrayCodec.read(in);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            String xml = TextCodec.read("UTF-8", bais);
            return parseCommand(xml);
        }

        public void write(Object object, OutputStream out) throws IOException {
            XmlCommandRequest message = (XmlCommandRequest) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            TextCodec.write(buildXml(message.elementValue, message.commandType), "UTF-8", baos);
            byte[] bytes = baos.getBuffer();
            ByteArrayCodec.write(bytes, 0, baos.size(), out);
        }

        /**
         * Moves to the root start tag and picks the command by that tag, ignoring case. Then it
         * walks each child element: the text of a child named like the command's value tag,
         * ignoring case, becomes elementValue, and other children are skipped. For example,
         * <setLanguage><language>en</language></setLanguage> yields type 4 and value en. With no
         * matching child, the value stays an empty string.
         */
        XmlCommandRequest parseCommand(String xml) throws IOException {
            KXmlParser parser = new KXmlParser();
            String elementValue = "";
            int commandType = 0;
            try {
                parser.setInput(new StringReader(xml));
                parser.nextTag();
                XmlCommandType commandEnum = XmlCommandType.fromCommandTag(parser.getName());
                commandType = commandEnum.code;
                parser.require(XmlPullParser.START_TAG, null, commandEnum.commandTag);
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (commandEnum.valueTag.equalsIgnoreCase(parser.getName())) {
                        elementValue = parser.nextText();
                    } else {
                        // nextText consumes the child through its end tag so the loop resumes at
                        // the next sibling; a child that contains nested elements makes it throw.
                        parser.nextText();
                    }
                }
                parser.require(XmlPullParser.END_TAG, null, commandEnum.commandTag);
            } catch (Exception e) {
                throw new IOException(e);
            }
            return new XmlCommandRequest(elementValue, commandType);
        }

        /**
         * Writes an XML declaration with UTF-8 encoding and the command element. Unless the value
         * tag is none, it also writes one child holding elementValue as escaped text. endDocument
         * closes the still-open command element before the writer's text is returned.
         */
        String buildXml(String elementValue, int commandType) throws IOException {
            XmlCommandType commandEnum = XmlCommandType.fromCode(commandType);

            KXmlSerializer serializer = new KXmlSerializer();
            StringWriter sw = new StringWriter();
            serializer.setOutput(sw);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, commandEnum.commandTag);
            if (commandEnum.valueTag.equals("none")) {
                // Commands without a value get an empty text event in place of a child element.
                serializer.ignorableWhitespace("");
            } else {
                serializer.startTag(null, commandEnum.valueTag);
                serializer.text(elementValue);
                serializer.endTag(null, commandEnum.valueTag);
            }
            serializer.endDocument();
            serializer.flush();
            return sw.toString();
        }

    }

    /**
     * Codes do not follow declaration order (SET_SIGNATURE_TIMEOUT is 6, SET_SCREEN_TIMEOUT is 7),
     * so lookups search by field rather than by ordinal.
     */
    private enum XmlCommandType {
        SET_BLUETOOTH_NAME("setBluetoothName", "name", 1),
        GET_BLUETOOTH_NAME("getBluetoothName", "none", 2),
        SET_OPERATING_MODE("setOperatingMode", "mode", 3),
        SET_LANGUAGE("setLanguage", "language", 4),
        SET_SYSTEM_TIMEOUT("setSystemTimeout", "value", 5),
        SET_SCREEN_TIMEOUT("setScreenTimeout", "value", 7),
        SET_SIGNATURE_TIMEOUT("setSignatureTimeout", "value", 6),
        GET_STATUS("getStatus", "none", 0);

        public String commandTag;
        public String valueTag;
        public int code;

        private XmlCommandType(String commandTag, String valueTag, int commandCode) {
            this.commandTag = commandTag;
            this.valueTag = valueTag;
            this.code = commandCode;
        }

        /**
         * Linear search by numeric code; returns null when nothing matches, as for 8.
         */
        public static XmlCommandType fromCode(int code) {
            for (XmlCommandType commandType : XmlCommandType.allValues()) {
                if (code == commandType.code) {
                    return commandType;
                }
            }
            return null;
        }

        public static XmlCommandType fromCommandTag(String commandTag) {
            if (commandTag != null) {
                for (XmlCommandType commandType : XmlCommandType.allValues()) {
                    if (commandTag.equalsIgnoreCase(commandType.commandTag)) {
                        return commandType;
                    }
                }
            }
            return null;
        }

        /**
         * Gives each caller its own copy of the constants array.
         */
        public static XmlCommandType[] allValues() {
            return values().clone();
        }

        /**
         * Uses Enum.valueOf, so the name must equal a constant name exactly, such as GET_STATUS,
         * or IllegalArgumentException is thrown.
         */
        public static XmlCommandType fromName(String name) {
            return XmlCommandType.valueOf(XmlCommandRequest.XmlCommandType.class, name);
        }
    }
}
