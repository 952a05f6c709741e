/*
 * Runs a sale over a virtual serial line: socat links two pseudo-terminals, a simulated PED on one
 * end relays authorisation to a local acquirer socket, and SerialPayment pays from the other end.
 */
package com.braberix.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import acquirer.AcquirerHost;
import com.braberix.util.HexFormat;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ped.BluetoothPedFixture;
import ped.SerialPed;

class SerialPaymentTest {

    private static final String SECRET = "0fabf4db4fc9e28984e52b5d08b5f9df";

    @Test
    void saleOnAPedAtTheFarEndOfASerialLine(@TempDir Path dir) throws Exception {
        String ped = dir + "/ttyPED";
        String pos = dir + "/ttyPOS";
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ped, "pty,raw,echo=0,link=" + pos).start();
        try (ServerSocket acquirer = new ServerSocket(0)) {
            BluetoothPedFixture.daemon(new AcquirerHost(acquirer, 10000));
            // socat creates the link files only after it has started, so the test waits for the
            // POS link before either end is opened.
            while (!Files.exists(Path.of(pos))) {
                Thread.sleep(20);
            }
            BluetoothPedFixture.daemon(() -> {
                try {
                    SerialPed.main(new String[] {ped, SECRET, "localhost", String.valueOf(acquirer.getLocalPort())});
                } catch (IOException e) {
                    // the line went down with socat
                }
            });
            // RXTX only opens port names it knows about; this property adds the pty to that list.
            System.setProperty("gnu.io.rxtx.SerialPorts", pos);
            assertEquals("APPROVED", SerialPayment.pay(pos, 1250, "0826", HexFormat.hexToBytes(SECRET)).financialStatus);
        } finally {
            // Killing socat closes both ptys, which is the IOException the PED thread ignores.
            socat.destroy();
        }
    }
}
