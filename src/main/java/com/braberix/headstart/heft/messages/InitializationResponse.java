/*
 * Carries an initialization status and, on success, the device's details, converting both to and
 * from a stream. The codec writes the status, then one byte array that is empty for a failing
 * status and otherwise packs the device fields, ending with UTF-8 text holding a small XML status
 * document. Reading mirrors this, so the field order in write and parseDeviceInfo must stay in
 * step, as must the tag names in toXml and parseStatusMessage.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.FixedStringCodec;
import com.braberix.util.io.codec.ShortCodec;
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

public class InitializationResponse extends Message {
  public final static Class messageClass = new InitializationResponse(0, null).getClass();
  public final int status;
  /**
   * Null when the status is a failure, both from the reader and from the constructor call used for
   * messageClass.
   */
  public final DeviceInformation deviceInfo;

  public InitializationResponse(int status, DeviceInformation deviceInfo) {
    this.status = status;
    this.deviceInfo = deviceInfo;
  }

  public String toString() {
    return "InitializationResponse {"
            + "status=" + status
            + ", deviceInfo=" + deviceInfo
            + '}';
  }

  public static class InitializationResponseCodec implements DataCodec {

    /**
     * Root and child tag names shared by toXml and parseStatusMessage; the parser matches the
     * child name ignoring case but requires the root name exactly.
     */
    private static final String rootTag = "InitResponse";
    private static final String statusMessageTag = "StatusMessage";

    public Object read(InputStream in) throws IOException {
      int status = IntCodec.read(in);

      // The byte array is read even on failure so the stream is left past the whole message.
      byte[] byteMessage = ByteArrayCodec.read(in);

      if (OperationStatus.failure(status)) {
        return new InitializationResponse(status, null);
      }

      DeviceInformation deviceInfo = parseDeviceInfo(byteMessage);

      return new InitializationResponse(status, deviceInfo);
    }

    public void write(Object object, OutputStream out) throws IOException {
      InitializationResponse initResponse = (InitializationResponse) object;
      IntCodec.write(initResponse.status, out);

      // On failure deviceInfo may be null, so only an empty byte array follows the status,
      // matching what read expects.
      if (OperationStatus.failure(initResponse.status)) {
        byte [] emptyByteMessage = {};
        ByteArrayCodec.write(emptyByteMessage,out);
        return;
      }

      com.braberix.util.io.ByteArrayOutputStream baos = new com.braberix.util.io.ByteArrayOutputStream();

      // The cast keeps the low 16 bits; a size of 40000 goes out as a negative short and the
      // reader's mask restores 40000.
      ShortCodec.write((short)initResponse.deviceInfo.bufferSize,baos);
      FixedStringCodec.write(initResponse.deviceInfo.serialNumber,baos);
      FixedStringCodec.write(initResponse.deviceInfo.publicKeyVersion,baos);
      FixedStringCodec.write(initResponse.deviceInfo.emvParametersVersion,baos);
      FixedStringCodec.write(initResponse.deviceInfo.generalParametersVersion,baos);
      FixedStringCodec.write(initResponse.deviceInfo.manufacturerCode,baos);
      FixedStringCodec.write(initResponse.deviceInfo.modelCode,baos);
      // Written raw with no length; the reader takes exactly 8 bytes here, so the name must encode
      // to 8 ASCII bytes for the later fields to line up.
      baos.write(initResponse.deviceInfo.applicationName.getBytes("US-ASCII"));
      FixedStringCodec.write(initResponse.deviceInfo.applicationVersion,baos);
      String s = toXml(initResponse.deviceInfo.statusMessage);
      TextCodec.write(s,"UTF-8",baos);

      ByteArrayCodec.write(baos.getBuffer(), 0, baos.size(), out);
    }

    String toXml(String statusMessage) throws IOException {
      KXmlSerializer serializer = new KXmlSerializer();
      StringWriter writer = new StringWriter();
      serializer.setOutput(writer);

      serializer.startDocument("UTF-8", null);
      serializer.startTag(null, rootTag );

      serializer.startTag(null, statusMessageTag );
      serializer.text(statusMessage);
      serializer.endTag(null, statusMessageTag );

      serializer.endDocument();
      serializer.flush();
      return writer.toString();
    }

    private DeviceInformation parseDeviceInfo(byte[] message) throws IOException {
      ByteArrayInputStream input = new ByteArrayInputStream(message);

      // The mask turns the signed short into 0 to 65535, so 0xFFFF reads as 65535 rather than -1.
      int buffer = ShortCodec.read(input) & 0xFFFF;
      // Fixed widths here, 6, 2, 2, 2, 1, 1, then 8 raw bytes and 2, must match what write
      // produces for each field.
      String serialNumber = FixedStringCodec.read(6, input);
      String publicKeyVersion = FixedStringCodec.read(2, input);
      String emvParametersVersion = FixedStringCodec.read(2, input);
      String generalParametersVersion = FixedStringCodec.read(2, input);
      String manufacturerCode = FixedStringCodec.read(1, input);
      String modelCode = FixedStringCodec.read(1, input);
      String applicationName = new String(IOTools.read(new byte[8], input), "US-ASCII");
      String applicationVersion = FixedStringCodec.read(2, input);
      String encodedStatusMessage = TextCodec.read("UTF-8", input);

      DeviceInformation deviceInfo = new DeviceInformation(
              manufacturerCode,
              modelCode,
              serialNumber,
              applicationName,
              applicationVersion,
              publicKeyVersion,
              emvParametersVersion,
              generalParametersVersion,
              buffer,
              parseStatusMessage(encodedStatusMessage)
      );

      return deviceInfo;
    }

    /**
     * Expects the root tag first, then walks its child elements; the last status message child
     * wins, other children are skipped with nextText, which suits text-only elements, and an empty
     * string is returned when no status message child appears. Any parser or stream error is
     * rethrown as an IOException.
     */
    String parseStatusMessage(String statusMessageInfo) throws IOException {
      KXmlParser parser = new KXmlParser();
      String statusMessage = "";

      try {
        parser.setInput(new StringReader(statusMessageInfo));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootTag );
        while (parser.nextTag() == XmlPullParser.START_TAG) {
          if (statusMessageTag.equalsIgnoreCase(parser.getName())) {
            statusMessage =  parser.nextText();
          } else {
            // unknown element: skip its content
            parser.nextText();
          }
        }
        parser.require(XmlPullParser.END_TAG, null, rootTag );
        return statusMessage;
      } catch (Exception  e) {
        throw new IOException(e);
      }
    }
  };
}
