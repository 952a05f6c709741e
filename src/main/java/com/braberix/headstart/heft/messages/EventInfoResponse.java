/*
 * Carries a device event reply: an int status plus device state and command result details. On the
 * wire the status is followed by a byte array of UTF-8 XML with an EventInfoResponse root and
 * child elements for status message, cancel flag and four battery and power values. Reading parses
 * that XML into a new DeviceState and XMLCommandResult, skipping parsing when the text is empty,
 * then applies the status to the state; writing always emits all six elements. Visitors reach this
 * type through accept and the nested visitor interface.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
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

public class EventInfoResponse extends Message {
	public interface EventInfoResponseVisitor extends Message.Visitor {

		void visitEventInfoResponse(EventInfoResponse eventInfoResponse);
	}

	public EventInfoResponse(int status, DeviceState stateInfo, XMLCommandResult xmlCommandResult) {
		this.status = status;
		this.state = stateInfo;
		this.result = xmlCommandResult;
	}

	public static final Class messageClass = new EventInfoResponse(0, null, null).getClass();

	public final int status;

	public final DeviceState state;

	public final XMLCommandResult result;

	@Override
	public String toString() {
		return "EventInfoResponse{" + "status=" + status + ", eventInfo=" + state + ", xmlCommandResult="
				+ result + '}';
	}

	/**
	 * The visitor must implement EventInfoResponseVisitor; any other Visitor makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void accept(Visitor visitor) {
		((EventInfoResponseVisitor) visitor).visitEventInfoResponse(this);
	}

	public static class EventInfoResponseCodec implements DataCodec {

		private static final String ROOT_TAG = "EventInfoResponse";
		private static final String STATUS_MESSAGE_TAG = "StatusMessage";
		private static final String CANCEL_ALLOWED_TAG = "CancelAllowed";
		private static final String BATTERY_STATUS_TAG = "BatteryStatus";
		private static final String BATTERY_MV_TAG = "BatterymV";
		private static final String BATTERY_CHARGING_TAG = "BatteryCharging";
		private static final String EXTERNAL_POWER_TAG = "ExternalPower";

		public Object read(InputStream inp) throws IOException {
			int status = IntCodec.read(inp);
			byte[] bytes = ByteArrayCodec.read(inp);
			String xml = TextCodec.read("UTF-8", new ByteArrayInputStream(bytes));
			DeviceState state = new DeviceState();
			XMLCommandResult result = new XMLCommandResult();
			if (null != xml && xml.length() > 0) {
				parseXml(xml, state, result);
			}
			// Applied after parsing and whether or not XML was present, so the state always
			// receives the status field.
			state.setState(status);
			return new EventInfoResponse(status, state, result);
		}

		/**
		 * Child elements are matched case-insensitively and may come in any order; unknown ones
		 * are consumed with nextText, which accepts only text-only elements. Any parse or number
		 * error, e.g. BatterymV holding "abc", is rethrown as IOException.
		 */
		void parseXml(String xml, DeviceState deviceState, XMLCommandResult xmlCommandResult)
				throws IOException {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(new StringReader(xml));
				parser.nextTag();
				parser.require(KXmlParser.START_TAG, null, ROOT_TAG);
				// nextText leaves the parser on the child's end tag, so the next nextTag moves to
				// the following child or to the root's end tag.
				while (parser.nextTag() == KXmlParser.START_TAG) {
					if (STATUS_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						deviceState.setStatusMessage(parser.nextText());
						xmlCommandResult.statusMessage = deviceState.getStatusMessage();
					} else if (CANCEL_ALLOWED_TAG.equalsIgnoreCase(parser.getName())) {
						// Boolean.parseBoolean gives true only for "true" ignoring case; any other
						// text, including empty, gives false.
						deviceState.setCancelAllowed(Boolean.parseBoolean(parser.nextText()));
					} else if (BATTERY_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
						// The percent sign written by toXml is stripped before parsing, e.g. "85%"
						// becomes 85.
						xmlCommandResult.batteryStatus = Integer.parseInt(
								parser.nextText().replace("%", ""));
					} else if (BATTERY_MV_TAG.equalsIgnoreCase(parser.getName())) {
						xmlCommandResult.batteryMv = Integer.parseInt(parser.nextText());
					} else if (BATTERY_CHARGING_TAG.equalsIgnoreCase(parser.getName())) {
						xmlCommandResult.batteryCharging = Boolean.parseBoolean(parser.nextText());
					} else if (EXTERNAL_POWER_TAG.equalsIgnoreCase(parser.getName())) {
						xmlCommandResult.externalPower = Boolean.parseBoolean(parser.nextText());
					} else {
						parser.nextText();
					}
				}
				parser.require(KXmlParser.END_TAG, null, ROOT_TAG);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public void write(Object obj, OutputStream out) throws IOException {
			EventInfoResponse message = (EventInfoResponse) obj;
			IntCodec.write(message.status, out);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			TextCodec.write(toXml(message.state, message.result), "UTF-8", buf);
			// Only the written part of the backing buffer, its first size() bytes, is sent as the
			// XML byte array.
			ByteArrayCodec.write(buf.getBuffer(), 0, buf.size(), out);
		}

		/**
		 * Emits every element regardless of value, so a round trip through parseXml restores all
		 * six fields; BatteryStatus gets a trailing percent sign.
		 */
		String toXml(DeviceState deviceState, XMLCommandResult xmlCommandResult) throws IOException {
			KXmlSerializer xmlSerializer = new KXmlSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.startTag(null, ROOT_TAG);
			xmlSerializer.startTag(null, STATUS_MESSAGE_TAG);
			xmlSerializer.text(deviceState.getStatusMessage());
			xmlSerializer.endTag(null, STATUS_MESSAGE_TAG);
			xmlSerializer.startTag(null,CANCEL_ALLOWED_TAG);
			xmlSerializer.text(Boolean.toString(deviceState.isCancelAllowed()));
			xmlSerializer.endTag(null,CANCEL_ALLOWED_TAG);
			xmlSerializer.startTag(null, BATTERY_STATUS_TAG);
			xmlSerializer.text(Integer.toString(xmlCommandResult.batteryStatus).concat("%"));
			xmlSerializer.endTag(null, BATTERY_STATUS_TAG);
			xmlSerializer.startTag(null, BATTERY_MV_TAG);
			xmlSerializer.text(Integer.toString(xmlCommandResult.batteryMv));
			xmlSerializer.endTag(null, BATTERY_MV_TAG);
			xmlSerializer.startTag(null, BATTERY_CHARGING_TAG);
			xmlSerializer.text(Boolean.toString(xmlCommandResult.batteryCharging));
			xmlSerializer.endTag(null, BATTERY_CHARGING_TAG);
			xmlSerializer.startTag(null, EXTERNAL_POWER_TAG);
			xmlSerializer.text(Boolean.toString(xmlCommandResult.externalPower));
			xmlSerializer.endTag(null, EXTERNAL_POWER_TAG);
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			return writer.toString();
		}

	}
}
