/*
 * Runs one card sale on a PED reached through a serial port and exits with status 0 only when the
 * financial status is "APPROVED". main takes four arguments: the port name, the amount as an
 * integer, the currency code and the secret as hex. pay opens an "EFT" connection to a "COM"
 * descriptor for that port, connects, and runs the sale with a new instance acting as both state
 * listener and signature verifier. The connection is disconnected in finally, so this happens
 * whether the sale returns or throws. Each callback prints to standard output, and signature
 * checks accept every receipt without throwing.
 */
package com.braberix.examples;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.pc.local.LocalHeadstart;
import com.braberix.util.HexFormat;

/**
 * The terminal SDK as a library: a sale on a PED on a serial port.
 * <p>
 * java -Dgnu.io.rxtx.SerialPorts=/tmp/ttyPOS com.braberix.examples.SerialPayment /tmp/ttyPOS 1250 0826 SECRET_HEX
 */
public class SerialPayment implements DeviceStateListener, SignatureVerifier {

    /**
     * Needs at least four arguments; a non-numeric amount makes Integer.parseInt throw
     * NumberFormatException before any connection opens.
     */
    public static void main(String[] args) throws HeadstartOperationException {
        FinancialTransactionResult result = pay(args[0], Integer.parseInt(args[1]), args[2], HexFormat.hexToBytes(args[3]));
        System.out.println(result);
        // Comparing from the literal side means a null financialStatus gives exit code 1 instead
        // of a NullPointerException.
        System.exit("APPROVED".equals(result.financialStatus) ? 0 : 1);
    }

    public static FinancialTransactionResult pay(String portName, int amount, String currencyCode, byte[] secret)
            throws HeadstartOperationException {
        HeadstartDeviceConnection connection = LocalHeadstart.getInstance()
                .openDeviceConnection(new DeviceDescriptor("COM", portName), "EFT", secret);
        try {
            connection.connect();
            SerialPayment cashier = new SerialPayment();
            // cardPresent is true, and the default handler gives up at the first timeout instead
            // of waiting longer for the PED.
            return connection.sale(amount, currencyCode, true, cashier, cashier, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        } finally {
            // Runs even when connect throws, so a half-opened connection is still released.
            connection.disconnect();
        }
    }

    public void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
        System.out.println(state.getStatusMessage());
    }

    public void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
        System.out.println("Completed: " + result.financialStatus);
    }

    public void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
        System.out.println("Error: " + error);
    }

    public void verifySignature(HeadstartDeviceConnection connection, String receipt) {
        System.out.println("Signature accepted for:\n" + receipt);
    }

    /**
     * Ignores the timeout and accepts at once through the two-argument form.
     */
    public void verifySignature(HeadstartDeviceConnection connection, String receipt, int timeout) {
        verifySignature(connection, receipt);
    }
}
