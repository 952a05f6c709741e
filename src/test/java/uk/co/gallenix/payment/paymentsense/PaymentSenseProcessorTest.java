package uk.co.gallenix.payment.paymentsense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.gallenix.TestRun.*;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PaymentSenseTerminal;
import uk.co.gallenix.common.AppContext;

class PaymentSenseProcessorTest {

    static HttpServer terminal;

    @BeforeAll
    static void startTerminal() throws Exception {
        terminal = PaymentSenseTerminal.start(0, "T1", "PK", 5000);
    }

    @AfterAll
    static void stopTerminal() {
        terminal.stop(0);
    }

    @BeforeEach
    void configure() throws Exception {
        settings("secret", "ps-payment-terminal-address=http://localhost:" + terminal.getAddress().getPort(), "ps-auth-key=PK", "ps-register-id=T1");
    }

    PaymentSenseProcessor pay(double amount) {
        AppContext.cardPaymentAmount = amount;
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
        assertEquals("1250", AppContext.paymentResult.getAmountTotal());
        assertTrue(AppContext.paymentComplete);
        await(() -> SERVICE.sales.contains(Map.of("cardServiceProvider", "PaymentSense", "amount", "1250", "systemUserEmail", "till@example.com")));
    }

    @Test
    void refusedSignatureDeclinesTheRefund() throws Exception {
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
        processor.cancelTransaction();
        processor.join();
        assertEquals("CANCELLED", AppContext.paymentResult.getTransactionResult());
    }

    @Test
    void endOfDayReportIsRequested() {
        TransactionResponse report = new PaymentSenseProcessor().endOfDay();
        assertTrue(report.getLocation().endsWith("/retail/terminals/T1/reports/" + report.getRequestId()));
    }

    @Test
    void unreachableTerminalEndsThePaymentWithTheConnectionMessage() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        settings("secret", "ps-payment-terminal-address=http://localhost:" + closed, "ps-auth-key=PK", "ps-register-id=T1");
        PaymentSenseProcessor processor = pay(12.5);
        processor.join();
        assertEquals(processor.getCONNECTION_EXCEPTION(), AppContext.paymentResult.getTransactionResult());
        assertTrue(AppContext.paymentComplete);
    }
}
