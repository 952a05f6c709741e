/*
 * Runs the Vantiv payment flow end to end against VantivTerminal, a local HTTP terminal started
 * with a register id and an auth key, and checks what posApps does with its answers. Each test
 * first applies the till's settings through settings. It then opens a screen or calls
 * VantivProcessor directly, and polls with await for a logged sale, a closed window or a label
 * text. The terminal started for the class serves the sale and config tests, while the other two
 * tests point at their own addresses.
 */
package uk.co.gallenix.payment.vantiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.gallenix.TestRun.*;

import com.openbravo.pos.forms.StartPOS;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.VantivTerminal;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;
import uk.co.gallenix.controller.PosAppsProperties;

class VantivTest {

    /**
     * Started once for the class and stopped in stopTerminal, so every test that uses address
     * talks to the same server, with register R1 and key K1.
     */
    static HttpServer terminal;
    static String address;

    @BeforeAll
    static void startTerminal() throws Exception {
        settings("secret");
        terminal = VantivTerminal.start(0, "R1", "K1");
        // The port is read back from the running server rather than taken from the 0 passed to
        // start, so the URL points wherever the server is actually listening.
        address = "http://localhost:" + terminal.getAddress().getPort() + "/spin/cgi.html";
    }

    @AfterAll
    static void stopTerminal() {
        terminal.stop(0);
    }

    @Test
    void saleOnThePaymentScreenIsApprovedLoggedAndTheScreenCloses() throws Exception {
        settings("secret", "vt-payment-terminal-address=" + address, "vt-auth-key=K1", "vt-register-id=R1");
        StartPOS.INSTANCE.screen("Vantiv", 12.5);
        // The sale shows up only once posApps has logged it to the service. StartPOS.screen's job
        // then closes the window when VantivProcessor reports the payment complete, and the next
        // wait checks for that.
        await(() -> SERVICE.sales.contains(Map.of("cardServiceProvider", "vantiv", "amount", "12.5", "systemUserEmail", "till@example.com")));
        assertEquals(new VantivResponse("0", "APPROVED"), VantivProcessor.INSTANCE.getResponse());
        await(() -> posAppsWindow() == null);
    }

    @Test
    void configScreenSavesTheTerminalSettings() throws Exception {
        settings("secret");
        StartPOS.INSTANCE.screen("VantivConfig", 0);
        await(() -> lookup("save") != null);
        // The lambda returns null because fx is also used to read a value back, as in the label
        // check below.
        fx(() -> {
            ((TextField) lookup("terminalAddress")).setText(address);
            ((TextField) lookup("authKey")).setText("K1");
            ((TextField) lookup("registerId")).setText("R1");
            ((Button) lookup("save")).fire();
            return null;
        });
        assertEquals("Configuration has been saved successfully !", fx(() -> ((Label) lookup("hintLabel")).getText()));
        assertEquals(address, PosAppsProperties.getPaymentTerminalAddress());
        assertEquals("K1", PosAppsProperties.getAuthKey());
        assertEquals("R1", PosAppsProperties.getRegisterId());
        // Nothing in the config flow closes its window, so the test disposes of it here; otherwise
        // it would stay open into later tests.
        posAppsWindow().dispose();
    }

    @Test
    void unreachableTerminalIsShownOnThePaymentScreen() throws Exception {
        settings("secret", "vt-payment-terminal-address=http://localhost:" + closedPort(), "vt-auth-key=K1", "vt-register-id=R1");
        // Sets AppContext directly and opens the GUI without StartPOS.screen, so no job waits for
        // the payment and closes the window; the test disposes of it at the end.
        AppContext.initScreen = "Vantiv";
        AppContext.cardPaymentAmount = 12.5;
        new ScreenUtil().initAndShowGUI(null);
        // The wait ends once the screen's label carries a ConnectException from the failed request
        // to the configured address.
        await(() -> lookup("label") != null && ((Label) lookup("label")).getText().contains("ConnectException"));
        posAppsWindow().dispose();
    }

    @Test
    void terminalRefusesAWrongAuthKeyAndTakesTheCorrectedOne() throws Exception {
        // A second terminal that expects key K2, so the first attempt, made with K1, is refused
        // and the second, made with the corrected key, is approved.
        HttpServer other = VantivTerminal.start(0, "R1", "K2");
        String otherAddress = "vt-payment-terminal-address=http://localhost:" + other.getAddress().getPort();
        settings("secret", otherAddress, "vt-auth-key=K1", "vt-register-id=R1");
        AppContext.cardPaymentAmount = -3;
        VantivProcessor.INSTANCE.processPayment();
        assertEquals(new VantivResponse("1", "Invalid RegisterId or AuthKey"), VantivProcessor.INSTANCE.getResponse());
        // A refused payment still counts as complete, so a waiting loop such as the job in
        // StartPOS.screen also ends on failure.
        assertTrue(VantivProcessor.INSTANCE.getPaymentComplete());
        settings("secret", otherAddress, "vt-auth-key=K2", "vt-register-id=R1");
        VantivProcessor.INSTANCE.processPayment();
        // The response is checked after the server has stopped, so this relies on processPayment
        // having finished the exchange before it returns.
        other.stop(0);
        assertEquals("0", VantivProcessor.INSTANCE.getResponse().getSuccess());
    }
}
