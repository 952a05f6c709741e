/*
 * Checks MessageCodec against the byte layouts of heft messages. Requests and status responses are
 * written and read back, with their ASCII headers asserted. Financial, XML command and event-info
 * responses are decoded from bytes built by hand or by the XML writer, and the tests check the
 * fields parsed out of the XML. Decoding yields a plain Object, so each test casts to the message
 * type it expects, and a wrong type fails as a ClassCastException.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.util.io.codec.TextCodec;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class MessageCodecTest {
    private final MessageCodec codec = new MessageCodec();

    private Object decode(byte[] bytes) throws Exception {
        return codec.read(new ByteArrayInputStream(bytes));
    }

    private byte[] encode(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(message, out);
        return out.toByteArray();
    }

    /**
     * Builds status-response bytes by hand from an ASCII code, the status through IntCodec and the
     * payload through ByteArrayCodec, so decoding is tested apart from the codec's writer.
     */
    private byte[] withStatus(String code, int status, byte[] payload) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code.getBytes("US-ASCII"));
        IntCodec.write(status, out);
        ByteArrayCodec.write(payload, out);
        return out.toByteArray();
    }

    @Test
    void requestRoundTrip() throws Exception {
        byte[] bytes = encode(new ChallengeRequest(new byte[] {1, 2, 3}));

        // Only the first ten bytes are compared as text; the random bytes follow them unchanged.
        assertEquals("R020000003", new String(bytes, 0, 10, "US-ASCII"));
        assertArrayEquals(new byte[] {1, 2, 3}, ((ChallengeRequest) decode(bytes)).randomNumberData);
    }

    @Test
    void statusResponseRoundTrip() throws Exception {
        byte[] bytes = encode(new ReceiveResponse(9, "bureau".getBytes("US-ASCII")));

        // The whole frame is ASCII. The expected text splits as code H021, status 9 as 0009, data
        // length 6 as 000006, then the payload.
        assertEquals("H0210009000006bureau", new String(bytes, "US-ASCII"));
        ReceiveResponse response = (ReceiveResponse) decode(bytes);
        assertEquals(9, response.status);
        assertEquals("bureau", new String(response.data, "US-ASCII"));
    }

    @Test
    void financialResponseRoundTrip() throws Exception {
        FinancialTransactionResult result = new FinancialTransactionResult();
        result.financialStatus = "AUTHORISED";
        result.transactionStatus = "APPROVED";
        // The markup characters check that the XML writer escapes the receipt and the reader gives
        // it back unchanged.
        result.customerReceipt = "<receipt> 12.50 & more";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The code prefix is written by hand here, because the XmlCodec writes only what follows
        // it.
        out.write("F001".getBytes("US-ASCII"));
        new FinancialResponse.XmlCodec().write(new FinancialResponse(1, result), out);

        FinancialResponse response = (FinancialResponse) decode(out.toByteArray());

        assertEquals(1, response.status);
        assertEquals("AUTHORISED", response.result.financialStatus);
        assertEquals("APPROVED", response.result.transactionStatus);
        assertEquals("<receipt> 12.50 & more", response.result.customerReceipt);
    }

    @Test
    void financialResponseIsWrittenWithItsXml() throws Exception {
        FinancialTransactionResult result = new FinancialTransactionResult();
        result.customerReceipt = "SALE 12.50";
        byte[] bytes = encode(new FinancialResponse(1, result));

        // Through codec.write the F001 prefix comes from the codec itself, unlike the round trip
        // above.
        assertEquals("F001", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("SALE 12.50", ((FinancialResponse) decode(bytes)).result.customerReceipt);
    }

    @Test
    void xmlCommandResponseParsesItsXml() throws Exception {
        String xml = "<getStatusResponse><StatusMessage>Ready</StatusMessage><SerialNumber>0123</SerialNumber>"
                + "<BatteryStatus>80%</BatteryStatus><BatteryCharging>true</BatteryCharging></getStatusResponse>";

        XmlCommandResponse response = (XmlCommandResponse) decode(withStatus("C001", 1, xml.getBytes("UTF-8")));

        assertEquals("Ready", response.result.statusMessage);
        assertEquals("0123", response.result.serialNumber);
        // The percent sign is dropped, so 80% is read as the int 80.
        assertEquals(80, response.result.batteryStatus);
        assertTrue(response.result.batteryCharging);
    }

    @Test
    void eventInfoResponseParsesItsXml() throws Exception {
        String xml = "<EventInfoResponse><StatusMessage>Insert card</StatusMessage><CancelAllowed>true</CancelAllowed>"
                + "<BatteryStatus>55%</BatteryStatus></EventInfoResponse>";
        com.braberix.util.io.ByteArrayOutputStream text = new com.braberix.util.io.ByteArrayOutputStream();
        TextCodec.write(xml, "UTF-8", text);

        // The status 0x0C is kept as given. The state and the battery level both come from the
        // same XML body, written with no length prefix by TextCodec.
        EventInfoResponse response = (EventInfoResponse) decode(withStatus("R001", 0x0C, text.toByteArray()));

        assertEquals(0x0C, response.status);
        assertEquals("Insert card", response.state.getStatusMessage());
        assertTrue(response.state.isCancelAllowed());
        assertEquals(55, response.result.batteryStatus);
    }
}
