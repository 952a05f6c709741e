/*
 * start is synchronized and guarded by the acquirer socket, so only the first call builds anything
 * and every call returns the acquirer's port. It starts the acquirer host, sets BlueCove's
 * emulator properties and makes the caller's stack the default for all threads. It then starts the
 * PED on its own thread-local stack. It waits only until that stack has its local device before
 * returning. Both servers run on daemon threads.
 */
package ped;

import acquirer.AcquirerHost;
import com.braberix.headstart.pc.simulator.SimulatedPed;
import com.braberix.util.HexFormat;
import com.intel.bluetooth.BlueCoveImpl;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.LocalDevice;

/**
 * Starts, once per test run, BlueCove's emulated stack in this process (the calling thread's stack becomes the POS's,
 * for every thread), the acquirer's host stand-in, and the Bluetooth PED stand-in on a stack of its own.
 */
public class BluetoothPedFixture {

    public static final String SECRET = "00112233445566778899aabbccddeeff";
    public static final int ACQUIRER_LIMIT = 10000;
    private static ServerSocket acquirer;

    public static synchronized int start() throws Exception {
        if (acquirer == null) {
            // Port 0 takes a free port, and a non-null socket marks the fixture as started.
            acquirer = new ServerSocket(0);
            daemon(new AcquirerHost(acquirer, ACQUIRER_LIMIT));
            // These properties are set before the first BlueCove call below, which is when the
            // emulated stack is chosen.
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryPort", "0");
            System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            CountDownLatch ready = new CountDownLatch(1);
            daemon(() -> {
                try {
                    // The PED's thread gets a separate stack, so it can have its own device
                    // address distinct from the POS side's.
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    // This address appears in the PED's service URL that discovery reports.
                    BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", "0B1000000001");
                    LocalDevice.getLocalDevice();
                    // The latch opens once the local device exists, before serve starts, so start
                    // can return while the PED is still getting ready to accept.
                    ready.countDown();
                    BluetoothPed.serve(new SimulatedPed(HexFormat.hexToBytes(SECRET), "localhost", acquirer.getLocalPort()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            ready.await();
        }
        return acquirer.getLocalPort();
    }

    public static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        // Daemon threads let the JVM exit when the tests end, even though serve and the acquirer
        // keep running.
        thread.setDaemon(true);
        thread.start();
    }
}
