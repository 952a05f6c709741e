// Stands in for a Braberix PED reached over Bluetooth: the SDK's SimulatedPed as a device on BlueCove's emulated
// stack (bluecove-emu), offering the serial-port service on RFCOMM channel 1. The device's address is BlueCove's
// bluecove.deviceAddress setting; its friendly name is given to that address in stubs/bluecove.emulator.properties.
// Run: java -Dbluecove.stack=emulator -Dbluecove.deviceAddress=0B1000000001 ped.BluetoothPed SECRET_HEX ACQUIRER_HOST ACQUIRER_PORT
package ped;

import com.braberix.headstart.pc.simulator.SimulatedPed;
import com.braberix.util.HexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothPed {

    public static void main(String[] args) throws IOException {
        serve(new SimulatedPed(HexFormat.hexToBytes(args[0]), args[1], Integer.parseInt(args[2])));
    }

    public static void serve(SimulatedPed ped) throws IOException {
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=SPP");
        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            try (InputStream in = connection.openInputStream(); OutputStream out = connection.openOutputStream()) {
                ped.serve(in, out);
            } catch (IOException e) {
                System.err.println("PED session ended: " + e);
            } finally {
                connection.close();
            }
        }
    }
}
