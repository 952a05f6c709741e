/*
 * Frames each message on the wire as a four-character US-ASCII code followed by whatever that
 * message's own codec writes. write finds the entry by the message's runtime class, emits its
 * code, delegates the body and flushes. read takes four bytes, finds the entry by code and lets
 * that entry's codec build the message. Each instance keeps two Hashtables, one keyed by code and
 * one by class, filled in the constructor and only read afterwards. The no-argument constructor
 * uses the built-in table, and the other constructor accepts a custom one.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class MessageCodec implements DataCodec {

    /**
     * Several codes share FinancialResponse.messageClass. Reading picks the codec by code:
     * XmlCodec for F001 to F031, BasicCodec for F041 to F061. Writing a FinancialResponse always
     * uses the first one registered, F001 with XmlCodec, because register keeps only the first
     * entry per class. Every code must be exactly four ASCII characters, since readCode always
     * consumes four bytes.
     */
    private static final Entry[] entries = {
            new Entry("I000", InitializationRequest.messageClass, new InitializationRequest.InitializationRequestCodec()),
            new Entry("I001", InitializationResponse.messageClass, new InitializationResponse.InitializationResponseCodec()),
            new Entry("I010", IdleStateRequest.messageClass, new IdleStateRequest.IdleStateRequestCodec()),
            new Entry("I011", IdleStateResponse.messageClass, new IdleStateResponse.IdleStateResponseCodec()),
            new Entry("F000", SaleRequest.messageClass, new SaleRequest.SaleRequestCodec()),
            new Entry("F001", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
            new Entry("F010", RefundRequest.messageClass, new RefundRequest.RefundRequestCodec()),
            new Entry("F011", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
            new Entry("F020", SaleVoidRequest.messageClass, new SaleVoidRequest.SaleVoidRequestCodec()),
            new Entry("F021", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
            new Entry("F030", RefundVoidRequest.messageClass, new RefundVoidRequest.RefundVoidRequestCodec()),
            new Entry("F031", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
            new Entry("F040", PayloadlessMessageC.messageClass, new PayloadlessMessageC.PayloadlessMessageCCodec()),
            new Entry("F041", FinancialResponse.messageClass, new FinancialResponse.BasicCodec()),
            new Entry("F050", PayloadlessMessageO.messageClass, new PayloadlessMessageO.PayloadlessMessageOCodec()),
            new Entry("F051", FinancialResponse.messageClass, new FinancialResponse.BasicCodec()),
            new Entry("F060", EmptyMessage2.messageClass, new EmptyMessage2.EmptyMessage2Codec()),
            new Entry("F061", FinancialResponse.messageClass, new FinancialResponse.BasicCodec()),
            new Entry("H000", ConnectRequest.messageClass, new ConnectRequest.ConnectRequestCodec()),
            new Entry("H001", ConnectResponse.messageClass, new ConnectResponse.ConnectResponseCodec()),
            new Entry("H010", SendRequest.messageClass, new SendRequest.SendRequestCodec()),
            new Entry("H011", SendResponse.messageClass, new SendResponse.SendResponseCodec()),
            new Entry("H020", ReceiveRequest.messageClass, new ReceiveRequest.ReceiveRequestCodec()),
            new Entry("H021", ReceiveResponse.messageClass, new ReceiveResponse.ReceiveResponseCodec()),
            new Entry("H030", DisconnectRequest.messageClass, new DisconnectRequest.DisconnectRequestCodec()),
            new Entry("H031", DisconnectResponse.messageClass, new DisconnectResponse.DisconnectResponseCodec()),
            new Entry("R001", EventInfoResponse.messageClass, new EventInfoResponse.EventInfoResponseCodec()),
            new Entry("R010", SignatureRequiredRequest.messageClass, new SignatureRequiredRequest.SignatureRequiredRequestCodec()),
            new Entry("R011", SignatureRequiredResponse.messageClass, new SignatureRequiredResponse.SignatureRequiredResponseCodec()),
            new Entry("R020", ChallengeRequest.messageClass, new ChallengeRequest.ChallengeRequestCodec()),
            new Entry("R021", ChallengeResponse.messageClass, new ChallengeResponse.ChallengeResponseCodec()),
            new Entry("D000", EmptyMessage.messageClass, new EmptyMessage.EmptyMessageCodec()),
            new Entry("D001", MessageD001.messageClass, new MessageD001.MessageD001Codec()),
            new Entry("D010", DisableDebuggingRequest.messageClass, new DisableDebuggingRequest.DisableDebuggingRequestCodec()),
            new Entry("D011", DisableDebuggingResponse.messageClass, new DisableDebuggingResponse.DisableDebuggingResponseCodec()),
            new Entry("D020", ResetDebuggingInfoRequest.messageClass, new ResetDebuggingInfoRequest.ResetDebuggingInfoRequestCodec()),
            new Entry("D021", ResetDebuggingInfoResponse.messageClass, new ResetDebuggingInfoResponse.ResetDebuggingInfoResponseCodec()),
            new Entry("D030", GetDebuggingInfoRequest.messageClass, new GetDebuggingInfoRequest.GetDebuggingInfoRequestCodec()),
            new Entry("D031", GetDebuggingInfoResponse.messageClass, new GetDebuggingInfoResponse.GetDebuggingInfoResponseCodec()),
            new Entry("L000", SetLogLevelRequest.messageClass, new SetLogLevelRequest.SetLogLevelRequestCodec()),
            new Entry("L001", SetLogLevelResponse.messageClass, new SetLogLevelResponse.SetLogLevelResponseCodec()),
            new Entry("L010", ResetLogInfoRequest.messageClass, new ResetLogInfoRequest.ResetLogInfoRequestCodec()),
            new Entry("L011", ResetLogInfoResponse.messageClass, new ResetLogInfoResponse.ResetLogInfoResponseCodec()),
            new Entry("L020", GetLogInfoRequest.messageClass, new GetLogInfoRequest.GetLogInfoRequestCodec()),
            new Entry("L021", GetLogInfoResponse.messageClass, new GetLogInfoResponse.GetLogInfoResponseCodec()),
            // XmlCommand messages
            new Entry("C000", XmlCommandRequest.messageClass, new XmlCommandRequest.XmlCommandRequestCodec()),
            new Entry("C001", XmlCommandResponse.messageClass, new XmlCommandResponse.XmlCommandResponseCodec()),
    };

    /**
     * Binds one wire code to the message class it decodes to and to the codec that reads and
     * writes its body.
     */
    public static class Entry {
        public final String code;
        public final Class messageClass;
        public final DataCodec codec;

        public Entry(String code, Class messageClass, DataCodec codec) {
            this.code = code;
            this.messageClass = messageClass;
            this.codec = codec;
        }
    }

    private static final int CODE_LENGTH = 4;
    private static final String asciiCharsetName = "US-ASCII";

    /**
     * A repeated code replaces the earlier entry, so the last such entry in the array wins for
     * reading.
     */
    private final Hashtable entriesByCode = new Hashtable();
    /**
     * Keyed by exact runtime class; the first entry for a class wins, so what write emits for a
     * class depends on array order.
     */
    private final Hashtable entriesByClass = new Hashtable();

    /**
     * Entries with a null code or class make the Hashtable calls in register throw
     * NullPointerException.
     */
    public MessageCodec(Entry[] entries) {
        register(entries);
    }

    public MessageCodec() {
        this(entries);
    }

    /**
     * An unknown code raises IOException from getEntry after the four code bytes have already been
     * consumed.
     */
    public Object read(InputStream in) throws IOException {
        String code = readCode(in);
        Entry entry = getEntry(code);
        return entry.codec.read(in);
    }

    /**
     * The lookup happens before anything is written, so an unsupported message leaves the stream
     * untouched; the final flush pushes the whole message out of any buffering in out.
     */
    public void write(Object object, OutputStream out) throws IOException {
        Entry entry = findEntry(object);
        writeCode(entry.code, out);
        entry.codec.write(object, out);
        out.flush();
    }

    private void register(Entry[] entries) {
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            entriesByCode.put(entry.code, entry);
            // containsKey keeps the first registration for a class; for example, F001 stays the
            // FinancialResponse entry even though F011, F021 and others follow it.
            if (!entriesByClass.containsKey(entry.messageClass)) {
                entriesByClass.put(entry.messageClass, entry);
            }
        }
    }

    public Entry getEntry(String code) throws IOException {
        Entry entry = (Entry) entriesByCode.get(code);
        if (entry == null) {
            throw new IOException("Unsupported message code: " + code);
        }
        return entry;
    }

    /**
     * Matches getClass() exactly, so an instance of a subclass of a registered message is reported
     * as unsupported.
     */
    private Entry findEntry(Object message) throws IOException {
        Entry entry = (Entry) entriesByClass.get(message.getClass());
        if (entry == null) {
            throw new IOException("Unsupported message: " + message);
        }
        return entry;
    }

    /**
     * Decodes exactly CODE_LENGTH bytes as US-ASCII; the Hashtable lookup uses equals, so case and
     * every character must match a table code.
     */
    private String readCode(InputStream in) throws IOException {
        byte[] bytes = new byte[CODE_LENGTH];
        bytes = IOTools.read(bytes, in);
        return new String(bytes, asciiCharsetName);
    }

    /**
     * Writes the code bytes with no length prefix, so the reader depends on each code being four
     * ASCII characters; characters outside US-ASCII would become replacement bytes.
     */
    private void writeCode(String code, OutputStream out) throws IOException {
        byte[] bytes = code.getBytes(asciiCharsetName);
        out.write(bytes);
    }
}
