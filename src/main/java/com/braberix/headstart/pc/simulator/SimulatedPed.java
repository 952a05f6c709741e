/*
 * Plays the PED side of a HEFT session over a pair of streams. It answers initialisation with
 * fixed device information, and answers each sale or refund with a full transaction. A transaction
 * may first challenge the point of sale to prove it holds the shared secret. It then reports
 * progress, gets an approval locally or from an acquirer host reached through the point of sale,
 * asks for a signature on approved refunds, and ends with a financial response.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.frames.ReadFrameExchange;
import com.braberix.headstart.heft.frames.WriteFrameExchange;
import com.braberix.headstart.heft.messages.ChallengeRequest;
import com.braberix.headstart.heft.messages.ChallengeResponse;
import com.braberix.headstart.heft.messages.ConnectRequest;
import com.braberix.headstart.heft.messages.ConnectResponse;
import com.braberix.headstart.heft.messages.DisconnectRequest;
import com.braberix.headstart.heft.messages.EventInfoResponse;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.InitializationRequest;
import com.braberix.headstart.heft.messages.InitializationResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.heft.messages.ReceiveRequest;
import com.braberix.headstart.heft.messages.ReceiveResponse;
import com.braberix.headstart.heft.messages.RefundRequest;
import com.braberix.headstart.heft.messages.SaleRequest;
import com.braberix.headstart.heft.messages.SendRequest;
import com.braberix.headstart.heft.messages.SendResponse;
import com.braberix.headstart.heft.messages.SignatureRequiredRequest;
import com.braberix.headstart.heft.messages.SignatureRequiredResponse;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PED as the SDK meets it: it speaks HEFT through the SDK's own codecs and frame exchanges and works out
 * every answer from what the point of sale sends it.
 */
public class SimulatedPed {
    /**
     * Used as the frame size for writes, as the buffer size announced in DEVICE_INFO, and as the
     * maximum length asked of the host.
     */
    private static final int BUFFER_SIZE = 256;
    /**
     * Integer.MAX_VALUE milliseconds, about 24.8 days, so the wait for the point of sale's next
     * message has no practical limit.
     */
    private static final long WAIT_FOR_POS = Integer.MAX_VALUE;
    private static final long ACK_TIMEOUT = 20 * 1000;
    private static final int MAX_ATTEMPTS = 3;
    private static final int HOST_TIMEOUT_SECONDS = 30;
    /**
     * Only this signature response status counts as declined; every other status, failures
     * included, accepts the signature.
     */
    private static final int SIGNATURE_DECLINED = 19;
    private static final String APPROVED = "APPROVED";
    private static final DeviceInformation DEVICE_INFO = new DeviceInformation("01", "01", "000000000001",
            "SIMULPED", "0100", "0001", "0001", "0001", BUFFER_SIZE, "Ready");

    private final byte[] sharedSecret;
    private final String acquirerHost;
    private final int acquirerPort;
    private final MessageCodec messages = new MessageCodec();
    private final FrameCodec frames = new FrameCodec();
    private InputStream in;
    private OutputStream out;

    /**
     * @param sharedSecret the secret the point of sale must prove it holds; null: no challenge
     * @param acquirerHost the acquirer's host the authorisation is relayed to through the point of sale;
     *                     null: the PED decides locally
     */
    public SimulatedPed(byte[] sharedSecret, String acquirerHost, int acquirerPort) {
        this.sharedSecret = sharedSecret;
        this.acquirerHost = acquirerHost;
        this.acquirerPort = acquirerPort;
    }

    /**
     * Serves one session, until the stream ends.
     */
    public synchronized void serve(InputStream in, OutputStream out) throws IOException {
        // The streams are kept in fields for the helpers; serve() is synchronized so that only one
        // session uses them at a time.
        this.in = in;
        this.out = out;
        // The loop ends normally only when an EOFException reaches this try; any other error
        // leaves serve() as an exception.
        try {
            while (true) {
                Message request = receive();
                // Messages of any other type get no answer, and the loop waits for the next one.
                if (request instanceof InitializationRequest) {
                    send(new InitializationResponse(OperationStatus.SUCCESS, DEVICE_INFO));
                } else if (request instanceof SaleRequest) {
                    SaleRequest sale = (SaleRequest) request;
                    transact("F001", "SALE", sale.amount, sale.currencyCode);
                } else if (request instanceof RefundRequest) {
                    RefundRequest refund = (RefundRequest) request;
                    transact("F011", "REFUND", refund.amount, refund.currencyCode);
                }
            }
        } catch (EOFException e) {
            // the point of sale ended the session
        }
    }

    private void transact(String code, String kind, int amount, String currency) throws IOException {
        // Amounts are in hundredths: EUR with 1234 gives "EUR 12.34", and with 5 gives "EUR 0.05".
        String amountText = String.format("%s %d.%02d", currency, amount / 100, amount % 100);
        String answer = "DECLINED Shared secret mismatch";
        // With no shared secret the challenge is skipped; otherwise the transaction goes on only
        // if the MAC matches.
        if (sharedSecret == null || challenge()) {
            event(1, kind + ' ' + amountText + ": present card");
            event(2, "Authorising");
            // Without a host, the approval code is the amount modulo 1000000 padded to six digits,
            // so 1234 gives "APPROVED 001234".
            answer = acquirerHost == null ? APPROVED + ' ' + String.format("%06d", amount % 1000000)
                    : authorise(kind, amount, currency);
            // Only approved refunds ask for a signature, and a declined signature turns the answer
            // into a decline.
            if (answer.startsWith(APPROVED) && kind.equals("REFUND") && !signed(kind + ' ' + amountText)) {
                answer = "DECLINED Signature declined";
            }
        }
        FinancialTransactionResult result = new FinancialTransactionResult();
        boolean approved = answer.startsWith(APPROVED);
        result.financialStatus = approved ? APPROVED : "DECLINED";
        // The status text is whatever follows the first space, so "DECLINED Host unreachable"
        // gives "Host unreachable"; an answer without a space is kept whole, since indexOf returns
        // -1.
        result.transactionStatus = approved ? "SUCCESSFUL" : answer.substring(answer.indexOf(' ') + 1);
        result.customerReceipt = kind + "\n" + amountText + "\n" + answer;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The financial response is framed by hand: the four ASCII characters of code, then the
        // XML body, sent with write() rather than through the message codec.
        bos.write(code.getBytes("US-ASCII"));
        new FinancialResponse.XmlCodec().write(new FinancialResponse(OperationStatus.SUCCESS, result), bos);
        write(bos.toByteArray());
    }

    private boolean challenge() throws IOException {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        ChallengeResponse response = (ChallengeResponse) exchange(new ChallengeRequest(random));
        // A failed challenge response counts as a mismatch without the MAC being checked.
        if (OperationStatus.failure(response.status)) {
            return false;
        }
        try {
            // The expected MAC is HMAC-SHA256, keyed with the shared secret, over the random bytes
            // followed by the point of sale's nonce; any failure in computing it leaves serve() as
            // an IOException.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
            mac.update(random);
            mac.update(response.nonce);
            return MessageDigest.isEqual(mac.doFinal(), response.mac);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private String authorise(String kind, int amount, String currency) throws IOException {
        ConnectResponse connected = (ConnectResponse) exchange(
                new ConnectRequest(acquirerHost, acquirerPort, HOST_TIMEOUT_SECONDS));
        // When the point of sale cannot reach the host, no disconnect is sent.
        if (OperationStatus.failure(connected.status)) {
            return "DECLINED Host unreachable";
        }
        String answer = "DECLINED No answer from host";
        // The host sees one line such as "AUTH SALE 1234 EUR", with the amount still in
        // hundredths.
        byte[] request = ("AUTH " + kind + ' ' + amount + ' ' + currency + '\n').getBytes("US-ASCII");
        SendResponse sent = (SendResponse) exchange(new SendRequest(HOST_TIMEOUT_SECONDS, request));
        if (!OperationStatus.failure(sent.status)) {
            ReceiveResponse received = (ReceiveResponse) exchange(new ReceiveRequest(BUFFER_SIZE, HOST_TIMEOUT_SECONDS));
            if (!OperationStatus.failure(received.status)) {
                answer = new String(received.data, "US-ASCII").trim();
            }
        }
        // Once the connection has succeeded, a disconnect is always requested, and its reply is
        // read and dropped so that the next exchange stays in step.
        exchange(new DisconnectRequest());
        return answer;
    }

    private boolean signed(String merchantReceipt) throws IOException {
        SignatureRequiredResponse response = (SignatureRequiredResponse) exchange(
                new SignatureRequiredRequest(merchantReceipt.getBytes("UTF-8"), 0));
        return response.status != SIGNATURE_DECLINED;
    }

    private void event(int state, String statusMessage) throws IOException {
        DeviceState deviceState = new DeviceState();
        deviceState.setStatusMessage(statusMessage);
        send(new EventInfoResponse(state, deviceState, new XMLCommandResult()));
    }

    /**
     * The point of sale must answer each request with exactly one message, which is returned
     * unchecked; the caller's cast fails on a reply of another type.
     */
    private Message exchange(Message request) throws IOException {
        send(request);
        return receive();
    }

    private void send(Message message) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        messages.write(message, bos);
        write(bos.toByteArray());
    }

    private void write(byte[] bytes) throws IOException {
        try {
            // A new exchange is built for every message, and any failure becomes an IOException.
            new WriteFrameExchange(in, out, frames, BUFFER_SIZE, ACK_TIMEOUT, MAX_ATTEMPTS).writeBytes(bytes);
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    private Message receive() throws IOException {
        try {
            // The reader shuts down its executor after a full message, so a new one is needed for
            // each message.
            byte[] bytes = new ReadFrameExchange(in, out, frames, WAIT_FOR_POS).read();
            return (Message) messages.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            // Read errors arrive wrapped in ExecutionException; the cause is unwrapped, and
            // asIOException keeps its type, so an EOFException reaches serve().
            throw asIOException(e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    private static IOException asIOException(Throwable t) {
        return t instanceof IOException ? (IOException) t : new IOException(t);
    }
}
