package uk.co.gallenix.payment.paymentsense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.gallenix.TestRun.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PaymentSenseTerminal;
import standin.PosAppsService;
import uk.co.gallenix.common.AppContext;

class PaymentSenseProcessorTest {

    static HttpServer terminal;

    @BeforeAll
    static void startTerminal() throws Exception {
        // Port 0 picks a free port; register id and key match the settings written before each
        // test.
        terminal = PaymentSenseTerminal.start(0, "T1", "PK", 5000);
    }

    @AfterAll
    static void stopTerminal() {
        terminal.stop(0);
    }

    @BeforeEach
    void configure() throws Exception {
        // Rewritten before every test, because some tests point the settings at other servers.
        settings("secret", "ps-payment-terminal-address=http://localhost:" + terminal.getAddress().getPort(), "ps-auth-key=PK", "ps-register-id=T1");
    }

    PaymentSenseProcessor pay(double amount) {
        AppContext.cardPaymentAmount = amount;
        // Cleared so the next await cannot match a status left by an earlier test.
        AppContext.P_S_PDQ_STATUS = null;
        PaymentSenseProcessor processor = new PaymentSenseProcessor();
        processor.start();
        return processor;
    }

    @Test
    void saleMovesThroughTheTerminalsStatusesToSuccessfulAndIsLogged() throws Exception {
        PaymentSenseProcessor processor = pay(12.5);
        await(() -> "CARD_INSERTED".equals(AppContext.P_S_PDQ_STATUS));
        processor.join();
        assertEquals("SUCCESSFUL", AppContext.paymentResult.getTransactionResult());
        // An amount of 12.5 comes back as "1250", the same value times 100.
        assertEquals("1250", AppContext.paymentResult.getAmountTotal());
        assertTrue(AppContext.paymentComplete);
        await(() -> SERVICE.sales.contains(Map.of("cardServiceProvider", "PaymentSense", "amount", "1250", "systemUserEmail", "till@example.com")));
    }

    @Test
    void refusedSignatureDeclinesTheRefund() throws Exception {
        // A negative amount makes the transaction a refund; the test waits for the terminal to ask
        // for signature checking, then refuses it.
        PaymentSenseProcessor processor = pay(-60);
        await(() -> "SIGNATURE_VERIFICATION".equals(AppContext.P_S_PDQ_STATUS));
        processor.verifySignature(false);
        processor.join();
        assertEquals("DECLINED", AppContext.paymentResult.getTransactionResult());
        assertEquals("REFUND", AppContext.paymentResult.getTransactionType());
    }

    @Test
    void cancelEndsTheTransaction() throws Exception {
        PaymentSenseProcessor processor = pay(7);
        await(() -> "PRESENT_CARD".equals(AppContext.P_S_PDQ_STATUS));
        // Cancelling while the terminal waits for a card ends the thread with a CANCELLED result.
        processor.cancelTransaction();
        processor.join();
        assertEquals("CANCELLED", AppContext.paymentResult.getTransactionResult());
    }

    @Test
    void endOfDayReportIsRequested() {
        TransactionResponse report = new PaymentSenseProcessor().endOfDay();
        // The report location ends with the reports path for register T1 and the request id the
        // same response carries.
        assertTrue(report.getLocation().endsWith("/retail/terminals/T1/reports/" + report.getRequestId()));
    }

    /**
     * A terminal that answers each look at the transaction with the next reply (a number: that HTTP status), noting
     * whether the till already took the payment as complete.
     */
    static HttpServer scripted(List<Boolean> completeAtLook, String... replies) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        Iterator<String> next = List.of(replies).iterator();
        server.createContext("/", exchange -> {
            // Any request other than GET gets this reply: request id r1 and a location on this
            // server that the processor then looks at.
            String reply = "{\"requestId\":\"r1\",\"location\":\"http://localhost:" + server.getAddress().getPort() + "/t/r1\"}";
            if (exchange.getRequestMethod().equals("GET")) {
                // Records, at each look, whether the till had already taken the payment as
                // complete.
                completeAtLook.add(AppContext.paymentComplete);
                // Each look uses one scripted reply, so the processor must look no more times than
                // there are replies.
                reply = next.next();
            }
            PosAppsService.send(exchange, reply.startsWith("{") ? 200 : Integer.parseInt(reply), reply);
        });
        server.start();
        // Points the settings at this server, replacing what configure wrote before the test.
        settings("secret", "ps-payment-terminal-address=http://localhost:" + server.getAddress().getPort(), "ps-auth-key=PK", "ps-register-id=T1");
        return server;
    }

    @Test
    void failedOrEmptyLooksLeaveTheSaleRunningUntilTheTerminalFinishes() throws Exception {
        List<Boolean> completeAtLook = new ArrayList<>();
        String noNotifications = "{\"notifications\":[],\"transactionResult\":\"\"}";
        // Four looks: empty, HTTP 500, empty, finished; four false values show that no failed or
        // empty look marked the payment complete.
        HttpServer flaky = scripted(completeAtLook, noNotifications, "500", noNotifications,
                "{\"notifications\":[\"TRANSACTION_FINISHED\"],\"transactionResult\":\"SUCCESSFUL\"}");
        pay(3).join();
        flaky.stop(0);
        assertEquals("SUCCESSFUL", AppContext.paymentResult.getTransactionResult());
        assertEquals(List.of(false, false, false, false), completeAtLook);
    }

    @Test
    void timedOutSaleEnds() throws Exception {
        HttpServer timingOut = scripted(new ArrayList<>(), "{\"notifications\":[\"PRESENT_CARD\"]}",
                "{\"notifications\":[\"TRANSACTION_FINISHED\"],\"transactionResult\":\"TIMED_OUT\"}");
        PaymentSenseProcessor processor = pay(3);
        // join is bounded to five seconds, so isAlive afterwards shows whether the thread ended
        // after a timed-out sale.
        processor.join(5000);
        timingOut.stop(0);
        assertFalse(processor.isAlive());
        assertEquals("TIMED_OUT", AppContext.paymentResult.getTransactionResult());
        assertTrue(AppContext.paymentComplete);
    }

    @Test
    void unreachableTerminalEndsThePaymentWithTheConnectionMessage() throws Exception {
        // A port nothing listens on makes the connection fail, and the result carries the
        // processor's connection message while paymentComplete is still set.
        settings("secret", "ps-payment-terminal-address=http://localhost:" + closedPort(), "ps-auth-key=PK", "ps-register-id=T1");
        PaymentSenseProcessor processor = pay(12.5);
        processor.join();
        assertEquals(processor.getCONNECTION_EXCEPTION(), AppContext.paymentResult.getTransactionResult());
        assertTrue(AppContext.paymentComplete);
    }
}
