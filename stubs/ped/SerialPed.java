// Stands in for a Braberix PED on a serial line: the SDK's SimulatedPed on one end of a pseudo-terminal pair made
// by socat (socat pty,raw,echo=0,link=/tmp/ttyPED pty,raw,echo=0,link=/tmp/ttyPOS); the POS opens the other end.
// Run: java ped.SerialPed /tmp/ttyPED SECRET_HEX ACQUIRER_HOST ACQUIRER_PORT
package ped;

import com.braberix.headstart.pc.simulator.SimulatedPed;
import com.braberix.util.HexFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPed {

    public static void main(String[] args) throws IOException {
        SimulatedPed ped = new SimulatedPed(HexFormat.hexToBytes(args[1]), args[2], Integer.parseInt(args[3]));
        try (FileInputStream in = new FileInputStream(args[0]); FileOutputStream out = new FileOutputStream(args[0])) {
            // Serves one session, then exits, unlike a device.
            ped.serve(in, out);
        }
    }
}
