/*
 * Wraps one message payload as a link-level frame and converts it to and from bytes. Writing puts
 * the payload, then DLE ETX for a complete frame or DLE ETB for a partial one, then a 16-bit CRC
 * over payload and trailer. Reading collects bytes until an unpaired DLE is followed by either
 * trailer, strips the trailer, then reads the CRC and checks it against the same
 * payload-plus-trailer bytes. toString renders the payload as command code, optional status,
 * length and a hex preview of at most 20 data bytes.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.util.HexFormat;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageFrame extends Frame {

	/**
	 * The instance exists only to obtain the runtime class; its null message is stored but never
	 * read here.
	 */
	public static final Class frameClass = new MessageFrame(null, false).getClass();

	// DLE ETX
	private static final byte[] ETX_TRAILER = { Dle.DLE, 3 };

	// DLE ETB
	private static final byte[] ETB_TRAILER = { Dle.DLE, 23 };

	private static final int COMMAND_CODE_LENGTH = 4;

	private static final int LENGTH_FIELD_LENGTH = 6;

	private static final int STATUS_LENGTH = 4;

	private static final int MAX_DATA_PREVIEW_LENGTH = 20;

	public MessageFrame(byte[] data, boolean partial) {
		this.message = data;
		this.partial = partial;
	}

	public final byte[] message;

	public final boolean partial;

	@Override
	public String toString() {
		try {
			return formatFrame(message);
		} catch (Throwable t) {
			int dataLength = message.length < MAX_DATA_PREVIEW_LENGTH ? message.length : MAX_DATA_PREVIEW_LENGTH;
			return "MessageFrame {message=[" + HexFormat.formatData(message, 0, dataLength) + "]" + ", partial="
					+ partial + "}";
		}
	}

	/**
	 * Reads a four-character command code, then four hex digits of status for codes ending in '1',
	 * then six hex digits of length. Example: "ABC1" + "00FF" + "000010" gives STATUS:255,
	 * LENGTH:16 and data starting at index 14.
	 */
	private String formatFrame(byte[] frame) {
		int index = 0;
		int dataLength = 0;
		int lengthValue;
		StringBuffer buf = new StringBuffer();
		MessageCodec codec = new MessageCodec();
		byte[] codeAndResult = new byte[COMMAND_CODE_LENGTH];
		System.arraycopy(frame, 0, codeAndResult, 0, COMMAND_CODE_LENGTH);
		String code = new String(codeAndResult);
		try {
			codec.getEntry(code);
			buf.append("DLE STX ").append('[').append("COMMAND:[").append("CODE:").append(code).append(']');
			index = COMMAND_CODE_LENGTH;
			dataLength = LENGTH_FIELD_LENGTH;
			// codes ending in '1' carry a status field
			if (frame[COMMAND_CODE_LENGTH - 1] == '1') {
				String status = new String(frame, index, STATUS_LENGTH);
				buf.append("[STATUS:").append(Integer.parseInt(status, 16)).append(']');
				index += STATUS_LENGTH;
			}
			String lengthInfo = new String(frame, index, dataLength);
			lengthValue = Integer.parseInt(lengthInfo, 16);
			buf.append("[LENGTH:").append(lengthValue).append(']');
			index += dataLength;
		} catch (IOException e) {
			buf.append('[');
			lengthValue = frame.length;
		}
		// The preview is capped at 20 bytes whatever the length field says.
		lengthValue = (lengthValue < MAX_DATA_PREVIEW_LENGTH) ? lengthValue : MAX_DATA_PREVIEW_LENGTH;
		buf.append("[DATA:").append(HexFormat.formatData(frame, index, lengthValue)).append("]]");
		if (partial) {
			buf.append(" DLE ETB");
		} else {
			buf.append(" DLE ETX");
		}
		return buf.toString();

	}

	public static class MessageFrameCodec implements DataCodec {

		public MessageFrameCodec(CrcCalculator crc) {
			this.crc = crc;
		}

		public Object read(InputStream inp) throws IOException {
			MessageFrame frame = readFrame(inp);
			verifyCrc(frame, readCrc(inp));
			return frame;
		}

		public void write(Object obj, OutputStream out) throws IOException {
			MessageFrame frame = (MessageFrame) obj;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			writeFrame(frame, buffer);
			writeCrc(buffer);
			flushTo(buffer, out);
		}

		/**
		 * Reads byte by byte until a trailer ends the frame; the returned message keeps every byte
		 * before the trailer, including any doubled DLEs.
		 */
		private MessageFrame readFrame(InputStream inp) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// each DLE flips the state, so a trailer only counts after an unpaired DLE
			for (boolean frameStarted = false; true;) {
				int ch = IOTools.read(inp);
				buffer.write(ch);
				if (Dle.isDle(ch)) {
					frameStarted = !frameStarted;
				}
				// Example: DLE DLE 3 leaves the state false after the second DLE, so the 3 is not
				// taken as ETX; DLE 3 after an even number of earlier DLEs ends the frame.
				if (frameStarted) {
					if (endsWithTrailer(buffer)) {
						byte[] trailer = removeTrailer(buffer);
						// removeTrailer returns one of the two constant arrays itself, so
						// isEtbTrailer can compare by reference.
						boolean partial = isEtbTrailer(trailer);
						return new MessageFrame(buffer.toByteArray(), partial);
					}
				}
			}
		}

		private void writeFrame(MessageFrame frame, ByteArrayOutputStream buffer) throws IOException {
			buffer.write(frame.message);
			buffer.write(frame.partial ? ETB_TRAILER : ETX_TRAILER);
		}

		private void writeCrc(ByteArrayOutputStream out) throws IOException {
			int crc = computeCrc(out);
			ShortCodec.write((short) (crc & 0xFFFF), out);
		}

		/**
		 * Masking turns the signed short into an unsigned value, e.g. -1 becomes 65535, matching
		 * the 16 bits writeCrc stored.
		 */
		private int readCrc(InputStream inp) throws IOException {
			return ShortCodec.read(inp) & 0xFFFF;
		}

		private void flushTo(ByteArrayOutputStream buffer, OutputStream out) throws IOException {
			out.write(buffer.getBuffer(), 0, buffer.getPosition());
		}

		/**
		 * The CRC covers payload and trailer, so the frame is re-encoded with writeFrame to get
		 * exactly the bytes the sender checksummed.
		 */
		private void verifyCrc(MessageFrame frame, int receivedCrc) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			writeFrame(frame, buffer);
			int actualCrc = computeCrc(buffer);
			if (actualCrc != receivedCrc) {
				throw new CrcMismatchException(frame);
			}
		}

		private int computeCrc(ByteArrayOutputStream buffer) {
			return crc.calculate(buffer.getBuffer(), 0, buffer.size());
		}

		private boolean endsWithTrailer(ByteArrayOutputStream buffer) {
			return buffer.endsWith(ETX_TRAILER) || buffer.endsWith(ETB_TRAILER);
		}

		private byte[] removeTrailer(ByteArrayOutputStream buffer) {
			byte[] trailer = buffer.endsWith(ETX_TRAILER) ? ETX_TRAILER : ETB_TRAILER;
			buffer.setPosition(buffer.getPosition() - trailer.length);
			return trailer;
		}

		private boolean isEtbTrailer(byte[] trailer) {
			return trailer == ETB_TRAILER;
		}

		private final CrcCalculator crc;

	}
}
