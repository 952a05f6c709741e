package uk.co.gallenix.payment.braberix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.pc.local.LocalHeadstart;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ped.BluetoothPedFixture;
import uk.co.gallenix.TestRun;

class BraberixTest {

    @BeforeAll
    static void pair() throws Exception {
        settings(BluetoothPedFixture.SECRET, false);
        BluetoothPedFixture.start();
        // With Braberix as the listener, the PED found by this inquiry is known to the payment
        // tests that follow.
        LocalHeadstart.getInstance().getDeviceDiscovery("BT").discoverDevices(new Braberix(), true);
    }

    @Test
    void saleAndRefundOnTheBluetoothPedAreAuthorisedByTheAcquirer() throws Exception {
        settings(BluetoothPedFixture.SECRET, false);
        FinancialTransactionResult sale = pay(12.50);
        assertEquals("APPROVED", sale.financialStatus);
        // The receipt starts with the type, then "0826" and the amount to two places: "SALE\n0826
        // 12.50\n" is 16 characters.
        assertEquals("SALE\n0826 12.50\n", sale.customerReceipt.substring(0, 16));
        // A negative amount is sent as a refund, and the receipt shows its absolute value:
        // "REFUND\n0826 5.00\n" is 17 characters.
        FinancialTransactionResult refund = pay(-5.0);
        assertEquals("APPROVED", refund.financialStatus);
        assertEquals("REFUND\n0826 5.00\n", refund.customerReceipt.substring(0, 17));
        assertEquals("SALE\n0826 19.99\n", pay(19.99).customerReceipt.substring(0, 16));
    }

    @Test
    void noPaymentWhenTheConfiguredPedIsNotFound() throws Exception {
        settings(BluetoothPedFixture.SECRET, false);
        // This rewrites the posApps file after the helper's write, so the configured PED becomes
        // OtherPed, which discovery did not report.
        TestRun.settings("secret", "BraberixSharedSecret=" + BluetoothPedFixture.SECRET, "BraberixPed=OtherPed");
        assertNull(pay(12.50));
        assertEquals("Error completing payment - please try again ...", Braberix.getDeviceState());
    }

    @Test
    void wrongSharedSecretIsDeclined() throws Exception {
        // A secret that differs from the PED's gives a DECLINED result that still carries a status
        // text.
        settings("ffeeddccbbaa99887766554433221100", false);
        FinancialTransactionResult result = pay(12.50);
        assertEquals("DECLINED", result.financialStatus);
        assertEquals("Shared secret mismatch", result.transactionStatus);
    }

    @Test
    void testModePaysOnTheSimulator() throws Exception {
        // payment.testmode=true in the till properties sends the payment to the simulator, and
        // paymentComplete ends up TRUE.
        settings(BluetoothPedFixture.SECRET, true);
        assertEquals("APPROVED", pay(12.50).financialStatus);
        assertEquals(Boolean.TRUE, Braberix.getPaymentComplete());
    }

    private static void settings(String secret, boolean testMode) throws Exception {
        // Writes both files every time, so a test's settings never depend on what an earlier test
        // left.
        TestRun.settings("secret", "BraberixSharedSecret=" + secret, "BraberixPed=BraberixPed");
        Files.writeString(TestRun.HOME.resolve("unicentaopos.properties"),
                "user.country=GB\npayment.testmode=" + testMode + "\n");
    }

    private static FinancialTransactionResult pay(double amount) {
        Braberix.setAMOUNT(amount);
        // run is called directly, not on a new thread, so the static result belongs to this
        // payment when it is read.
        new Braberix().run();
        return Braberix.getFinancialTransactionResult();
    }
}
