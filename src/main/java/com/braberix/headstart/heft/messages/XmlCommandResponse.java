package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * After read(), result is never null. An empty payload yields an XMLCommandResult with default
 * fields.
 */
public class XmlCommandResponse extends Message {
  public final static Class messageClass = new XmlCommandResponse(0, null).getClass();
  public final int status;
  public final XMLCommandResult result;

  public XmlCommandResponse(int status, XMLCommandResult xmlCommandResult) {
    super();
    this.status = status;
    this.result = xmlCommandResult;
  }

  public String toString() {
    return "XMLCommandResponse{" +
        "status=" + status +
        ", xmlCommandResult=" + result +
        '}';
  }

  public static class XmlCommandResponseCodec implements DataCodec {

    private static final String setBluetoothNameTag = "setBluetoothNameResponse";
    private static final String getBluetoothNameTag = "getBluetoothNameResponse";
    private static final String setOperatingModeTag = "setOperatingModeResponse";
    private static final String setLanguageTag = "setLanguageResponse";
    private static final String setSystemTimeoutTag = "setSystemTimeoutResponse";
    private static final String setScreenTimeoutTag = "setScreenTimeoutResponse";
    private static final String setSignatureTimeoutTag = "setSignatureTimeoutResponse";
    private static final String getStatusTag = "getStatusResponse";

    private static final String statusMessageTag = "StatusMessage";
    private static final String serialNumberTag = "SerialNumber";
    private static final String batteryStatusTag = "BatteryStatus";
    private static final String batteryMvTag = "BatterymV";
    private static final String batteryChargingTag = "BatteryCharging";
    private static final String externalPowerTag = "ExternalPower";
    private static final String oldBluetoothNameTag = "OldBluetoothName";
    private static final String btReconnectRequiredTag = "BTReconnectRequired";
    private static final String bluetoothNameTag = "BluetoothName";


    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);
      byte[] byteMessage = ByteArrayCodec.read(in);
      // Decoded as UTF-8 to match the encoding used in write().
      String strMessage = new String(byteMessage, "UTF-8");

      XMLCommandResult res = new XMLCommandResult();

      // strMessage cannot be null here. The length check skips parsing for an empty payload,
      // leaving result at its defaults.
      if (null != strMessage && strMessage.length() > 0) {
        parseResult(strMessage, res);
      }
      return new XmlCommandResponse(status, res);
    }

    public void write(Object object, OutputStream out) throws IOException {
      XmlCommandResponse xmlCommandResponse = (XmlCommandResponse) object;
      IntCodec.write(xmlCommandResponse.status, out);
      String xml = toXml(xmlCommandResponse.result);
      byte[] data = xml.getBytes("UTF-8");
      ByteArrayCodec.write(data, 0, data.length, out);
    }

    public void parseResult(String xml, XMLCommandResult result) throws IOException {
      KXmlParser parser = new KXmlParser();
      try {
        parser.setInput(new StringReader(xml));
        ResponseType resType;

        parser.nextTag();
        // fromTag returns null for an unrecognised root element. The dereference on the next line
        // then fails, and the catch below turns that into an IOException.
        resType = ResponseType.fromTag(parser.getName());

        result.type = resType.code;

        // Only the two Bluetooth-name responses get a BluetoothInformation, so the Bluetooth
        // fields are stored only for those types.
        if (setBluetoothNameTag.equalsIgnoreCase(resType.tag)) {
          result.btInfo = new BluetoothInformation();
          readFields(parser, result);
        } else if (getBluetoothNameTag.equalsIgnoreCase(resType.tag)) {
          result.btInfo = new BluetoothInformation();
          readFields(parser, result);
        } else if (setOperatingModeTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        } else if (setLanguageTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        } else if (setSystemTimeoutTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        } else if (setScreenTimeoutTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        } else if (setSignatureTimeoutTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        } else if (getStatusTag.equalsIgnoreCase(resType.tag)) {
          readFields(parser, result);
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
    }

    /**
     * Reads the children of the root element, matching names case-insensitively, and expects each
     * child to hold text only. Any error is rethrown as XmlPullParserException carrying only the
     * message.
     */
    private void readFields(KXmlParser parser, XMLCommandResult xMLCommandResult) throws XmlPullParserException {
      try {
        // The root tag is recovered from the code parseResult stored, so each ResponseType code
        // must be unique.
        ResponseType resType = ResponseType.fromCode(xMLCommandResult.type);
        parser.require(XmlPullParser.START_TAG, null, resType.tag);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
          if (statusMessageTag.equalsIgnoreCase(parser.getName())) {
            xMLCommandResult.statusMessage = parser.nextText();
          } else if (serialNumberTag.equalsIgnoreCase(parser.getName())) {
            xMLCommandResult.serialNumber = parser.nextText();
          } else if (batteryStatusTag.equalsIgnoreCase(parser.getName())) {
            // Strips the percent sign before parsing. For example, "85%" becomes 85, and
            // non-numeric text becomes null.
            xMLCommandResult.batteryStatus = parseInteger(parser.nextText().replace("%", ""));
          } else if (batteryMvTag.equalsIgnoreCase(parser.getName())) {
            xMLCommandResult.batteryMv = parseInteger(parser.nextText());
          } else if (batteryChargingTag.equalsIgnoreCase(parser.getName())) {
            xMLCommandResult.batteryCharging = parseBoolean(parser.nextText());
          } else if (externalPowerTag.equalsIgnoreCase(parser.getName())) {
            xMLCommandResult.externalPower = parseBoolean(parser.nextText());
          } else if (oldBluetoothNameTag.equalsIgnoreCase(parser.getName())) {
            if (xMLCommandResult.btInfo != null) {
              xMLCommandResult.btInfo.oldBluetoothName = parser.nextText();
            }
          } else if (btReconnectRequiredTag.equalsIgnoreCase(parser.getName())) {
            if (xMLCommandResult.btInfo != null) {
              xMLCommandResult.btInfo.bTReconnectRequired = parseBoolean(parser.nextText());
            }
          } else if (bluetoothNameTag.equalsIgnoreCase(parser.getName())) {
            if (xMLCommandResult.btInfo != null) {
              xMLCommandResult.btInfo.bluetoothName = parser.nextText();
            }
          } else {
            // unknown element: skip its content
            parser.nextText();
          }
        }
        parser.require(XmlPullParser.END_TAG, null, resType.tag);
      } catch (Exception e) {
        throw new XmlPullParserException(e.getMessage());
      }
    }

    /**
     * Returns null instead of throwing on non-numeric input.
     */
    private Integer parseInteger(String value) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return null;
      }
    }

    /**
     * Gives true only for "true" in any letter case. Everything else, including null, gives false,
     * never null.
     */
    private Boolean parseBoolean(String s) {
      return Boolean.parseBoolean(s);
    }


    /**
     * Inverse of parseResult. result.type must be one of the ResponseType codes, because fromCode
     * returns null otherwise.
     */
    public String toXml(XMLCommandResult result) throws IOException {
      ResponseType resType = ResponseType.fromCode(result.type);
      KXmlSerializer serializer = new KXmlSerializer();
      StringWriter writer = new StringWriter();
      serializer.setOutput(writer);

      serializer.startDocument("UTF-8", null);
      serializer.startTag(null, resType.tag);

      writeString(serializer, statusMessageTag, result.statusMessage);
      writeString(serializer, serialNumberTag, result.serialNumber);
      // The percent sign is appended to mirror the stripping in readFields. For example, 85 is
      // written as "85%".
      writeString(serializer, batteryStatusTag, Integer.toString(result.batteryStatus) + "%");
      writeInteger(serializer, batteryMvTag, result.batteryMv);
      writeBoolean(serializer, batteryChargingTag, result.batteryCharging);
      writeBoolean(serializer, externalPowerTag, result.externalPower);

      if (result.btInfo != null) {
        if (result.btInfo.oldBluetoothName != null) {
          writeString(serializer, oldBluetoothNameTag, result.btInfo.oldBluetoothName);
        }
        if (result.btInfo.bTReconnectRequired != null) {
          writeBoolean(serializer, btReconnectRequiredTag, result.btInfo.bTReconnectRequired);
        }
        if (result.btInfo.bluetoothName != null) {
          writeString(serializer, bluetoothNameTag, result.btInfo.bluetoothName);
        }
      }

      // endDocument closes the root element opened above.
      serializer.endDocument();
      serializer.flush();
      return writer.toString();
    }

    /**
     * Unlike writeString, this always writes the element. value is unboxed, so it must be
     * non-null.
     */
    private void writeBoolean(KXmlSerializer serializer, String tag, Boolean value) throws IOException {
      serializer.startTag(null, tag);
      serializer.text(Boolean.toString(value));
      serializer.endTag(null, tag);
    }

    private void writeInteger(KXmlSerializer serializer, String tag, Integer value) throws IOException {
      if (null != value) {
        writeString(serializer, tag, Integer.toString(value));
      }
    }

    private void writeString(KXmlSerializer serializer, String tag, String value) throws IOException {
      if (null != value) {
        serializer.startTag(null, tag);
        serializer.text(value);
        serializer.endTag(null, tag);
      }
    }
  }

  /**
   * Codes do not follow declaration order: screen timeout is 0x07 and signature timeout is 0x06.
   * Both lookups scan linearly and return null when nothing matches.
   */
  private enum ResponseType {
    SET_BLUETOOTH_NAME("setBluetoothNameResponse", 0x01),
    GET_BLUETOOTH_NAME("getBluetoothNameResponse", 0x02),
    SET_OPERATING_MODE("setOperatingModeResponse", 0x03),
    SET_LANGUAGE("setLanguageResponse", 0x04),
    SET_SYSTEM_TIMEOUT("setSystemTimeoutResponse", 0x05),
    SET_SCREEN_TIMEOUT("setScreenTimeoutResponse", 0x07),
    SET_SIGNATURE_TIMEOUT("setSignatureTimeoutResponse", 0x06),
    GET_STATUS("getStatusResponse", 0x00);

    public String tag;
    public int code;

    ResponseType(String tag, int code) {
      this.tag = tag;
      this.code = code;
    }

    public static ResponseType fromCode(int code) {
      for (ResponseType v : values()) {
        if (code == v.code) {
          return v;
        }
      }
      return null;
    }

    public static ResponseType fromTag(String tag) {
      if (tag != null) {
        for (ResponseType v : values()) {
          if (tag.equalsIgnoreCase(v.tag)) {
            return v;
          }
        }
      }
      return null;
    }
  }
}
