/*
 * Drives the Mped400 protocol against a SimulatedPed through MockHeadstart's simulated device
 * manager, with Till recording every callback in order. The tests cover a sale and a refund, a
 * declined signature, the shared-secret challenge, authorisation relayed to an acquirer host on a
 * local socket, and a PED that stops answering mid-sale. Outcomes are asserted both from the
 * returned FinancialTransactionResult and from the exact sequence of till events.
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.frames.ReadFrameExchange;
import com.braberix.headstart.heft.frames.WriteFrameExchange;
import com.braberix.headstart.heft.messages.InitializationResponse;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.pc.DefaultBureauConnector;
import com.braberix.headstart.spi.pc.mped400.Mped400;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimulatedPedTest {

    /**
     * Stands in for the till as both the state listener and the signature verifier. Each callback
     * appends one line to events, so a test can assert the exact order of state messages,
     * signature prompts, completions and errors.
     */
    static class Till implements DeviceStateListener, SignatureVerifier {
        final List<String> events = new ArrayList<>();
        /**
         * When false, verifySignature throws, and the refund test expects this to become a
         * DECLINED result rather than an exception.
         */
        boolean signatureAccepted = true;

        public void onDeviceState(HeadstartDeviceConnection c, DeviceState state) {
            events.add(state.getStatusMessage());
        }

        public void onTransactionCompleted(HeadstartDeviceConnection c, FinancialTransactionResult result) {
            events.add("completed " + result.financialStatus);
        }

        public void onTransactionError(HeadstartDeviceConnection c, Throwable error) {
            events.add("error");
        }

        public void verifySignature(HeadstartDeviceConnection c, String receipt) throws SignatureVerificationException {
            events.add("sign " + receipt);
            if (!signatureAccepted) {
                throw new SignatureVerificationException();
            }
        }

        /**
         * This overload records nothing, so a call to it would not show up in events.
         */
        public void verifySignature(HeadstartDeviceConnection c, String receipt, int timeout) {
        }
    }

    final Till till = new Till();

    /**
     * Opens an Mped400 connection on a simulated device named BT that the given ped serves, then
     * connects it. The secret is handed to the protocol for the ped's challenge.
     */
    HeadstartDeviceConnection connect(SimulatedPed ped, byte[] secret) throws HeadstartOperationException {
        HeadstartDeviceConnection connection = new Mped400().openDeviceConnection(
                new MockHeadstart.SimulatedDevices("BT", ped), new DeviceDescriptor("BT", "ped"), secret);
        connection.connect();
        return connection;
    }

    @Test
    void saleAndRefundThroughMockHeadstart() throws Exception {
        HeadstartDeviceConnection connection = new MockHeadstart().openDeviceConnection("BT", "btspp://device1", "EFT", null);
        connection.connect();
        assertEquals(3, connection.getState());

        FinancialTransactionResult sale = connection.sale(1250, "0826", true, till, till, null);
        assertEquals("APPROVED", sale.financialStatus);
        // The amount of 1250 minor units appears as 12.50, and zero-padded to six digits as 001250
        // on the approval line.
        assertEquals("SALE\n0826 12.50\nAPPROVED 001250", sale.customerReceipt);
        assertEquals(List.of("SALE 0826 12.50: present card", "Authorising", "completed APPROVED"), till.events);

        till.events.clear();
        FinancialTransactionResult refund = connection.refund(500, "0978", true, till, till, null);
        assertEquals("APPROVED", refund.financialStatus);
        // Only the refund asks for a signature; the sale's events above have no sign entry.
        assertEquals(List.of("REFUND 0978 5.00: present card", "Authorising", "sign REFUND 0978 5.00",
                "completed APPROVED"), till.events);
        connection.disconnect();
    }

    @Test
    void declinedSignatureDeclinesRefund() throws Exception {
        till.signatureAccepted = false;
        FinancialTransactionResult refund = connect(new SimulatedPed(null, null, 0), null)
                .refund(500, "0826", true, till, till, null);
        assertEquals("DECLINED", refund.financialStatus);
        assertEquals("Signature declined", refund.transactionStatus);
    }

    @Test
    void challengeAcceptsOnlyTheSharedSecret() throws Exception {
        byte[] secret = "till secret".getBytes();
        SimulatedPed ped = new SimulatedPed(secret, null, 0);
        HeadstartDeviceConnection right = connect(ped, secret);
        assertEquals("APPROVED", right.sale(100, "0826", true, till, till, null).financialStatus);
        right.disconnect();

        // The same ped serves a second connection made with a different secret. The mismatch is
        // reported as a declined sale, not as a failed connect.
        FinancialTransactionResult wrong = connect(ped, "other".getBytes()).sale(100, "0826", true, till, till, null);
        assertEquals("DECLINED", wrong.financialStatus);
        assertEquals("Shared secret mismatch", wrong.transactionStatus);
    }

    @Test
    void authorisationIsRelayedToTheAcquirersHost() throws Exception {
        List<String> requests = new ArrayList<>();
        try (ServerSocket host = new ServerSocket(0)) {
            // Accepts exactly two connections, one per sale, and reads the single request line
            // from each. The third token is the amount. For example, 1250 is answered APPROVED
            // A1250, while 20000 is over 10000 and is answered DECLINED Over limit.
            Thread acquirer = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        try (Socket s = host.accept()) {
                            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                            requests.add(line);
                            int amount = Integer.parseInt(line.split(" ")[2]);
                            String answer = amount > 10000 ? "DECLINED Over limit\n" : "APPROVED A" + amount + "\n";
                            s.getOutputStream().write(answer.getBytes("US-ASCII"));
                        }
                    }
                } catch (IOException e) {
                    // Errors are recorded into requests, so the final assertion shows them instead
                    // of losing them in this thread.
                    requests.add(e.toString());
                }
            });
            acquirer.start();
            HeadstartDeviceConnection connection = connect(new SimulatedPed(null, "localhost", host.getLocalPort()), null);

            // The host's approval text becomes the last receipt line.
            assertEquals("SALE\n0826 12.50\nAPPROVED A1250",
                    connection.sale(1250, "0826", true, till, till, null).customerReceipt);
            FinancialTransactionResult declined = connection.sale(20000, "0826", true, till, till, null);
            assertEquals("DECLINED", declined.financialStatus);
            // The host's answer is split: the first word becomes financialStatus and the rest
            // becomes transactionStatus.
            assertEquals("Over limit", declined.transactionStatus);
            // Joining makes sure both exchanges are finished and the acquirer thread's writes to
            // requests are visible before the list is checked.
            acquirer.join();
        }
        assertEquals(List.of("AUTH SALE 1250 0826", "AUTH SALE 20000 0826"), requests);
    }

    @Test
    void silentPedReachesTheTimeoutHandler() throws Exception {
        SimulatedPed silent = new SimulatedPed(null, null, 0) {
            // Answers the initialisation request, then acknowledges the sale frame without ever
            // replying to it, so the connection has to time out.
            public void serve(InputStream in, OutputStream out) throws IOException {
                try {
                    FrameCodec frames = new FrameCodec();
                    // The first frame read is the connection's initialisation request, and its
                    // content is ignored.
                    new ReadFrameExchange(in, out, frames, 5000).read();
                    ByteArrayOutputStream init = new ByteArrayOutputStream();
                    new MessageCodec().write(new InitializationResponse(1, new DeviceInformation("01", "01",
                            "000000000001", "SILENTPD", "0100", "0001", "0001", "0001", 1024, "Ready")), init);
                    new WriteFrameExchange(in, out, frames, 1024, 5000, 3).writeBytes(init.toByteArray());
                    // ReadFrameExchange acknowledges the sale frame, so the delay that follows is
                    // a missing response, not a missing acknowledgement.
                    new ReadFrameExchange(in, out, frames, 5000).read(); // the sale: acknowledged, never answered
                    // Blocks until the test disconnects, so the ped stays open while the sale
                    // waits.
                    in.read();
                } catch (Exception e) {
                    // Wraps any failure so the override keeps serve's IOException signature.
                    throw new IOException(e);
                }
            }
        };
        // Built directly with explicit arguments instead of through Mped400.
        HeadstartDeviceConnection connection = new Mped400Connection(new MockHeadstart.SimulatedDevices("BT", silent),
                new DeviceDescriptor("BT", "silent"), new DefaultBureauConnector(), SharedSecretProcessor.DEFAULT,
                new MessageCodec(), new FrameCodec(), 1024, 3, 1000, 1000, 200, 1000);
        connection.connect();
        List<TimeoutException> timeouts = new ArrayList<>();

        assertThrows(HeadstartOperationException.class,
                () -> connection.sale(100, "0826", true, till, till, e -> timeouts.add(e) && false));
        // Exactly one timeout is recorded, so answering false stops the wait after the first
        // timeout.
        assertEquals(1, timeouts.size());
        // The till's error callback still fires when the sale ends with an exception.
        assertTrue(till.events.contains("error"));
        connection.disconnect();
    }
}
