/*
 * Test-mode connection factory that accepts only the name Mped400 reports and wires that protocol
 * to a SimulatedPed in this process instead of real hardware. Each openDeviceConnection builds a
 * new SimulatedPed from the secret, wraps it in a SimulatedDevices manager, and asks the protocol
 * for a connection to a descriptor of the given type and url. Each connect on that manager opens
 * two NIO pipes, serves the PED's side on a daemon thread, and returns a StreamRawConnection over
 * the other ends.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.pc.StreamRawConnection;
import com.braberix.headstart.spi.pc.mped400.Mped400;
import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * Headstart for test mode: the named protocol's own connection to a {@link SimulatedPed} running in this process.
 */
public class MockHeadstart {

    public HeadstartDeviceConnection openDeviceConnection(String type, String url, String protocolName, byte[] secret)
            throws HeadstartOperationException {
        // A new Mped400 on each call; its own name is the only protocol name accepted.
        HeadstartProtocol protocol = new Mped400();
        if (!protocol.getName().equals(protocolName)) {
            throw new HeadstartOperationException("Unsupported protocol: " + protocolName);
        }
        // The same secret goes to the simulated PED and to the protocol, so both sides of the link
        // share it.
        return protocol.openDeviceConnection(new SimulatedDevices(type, new SimulatedPed(secret, null, 0)),
                new DeviceDescriptor(type, url), secret);
    }

    /**
     * Each connection starts a session of the simulated PED in a thread of its own, linked by pipes.
     */
    static class SimulatedDevices implements DeviceManager {
        private final String type;
        private final SimulatedPed ped;

        SimulatedDevices(String type, SimulatedPed ped) {
            this.type = type;
            this.ped = ped;
        }

        public String getSupportedDeviceType() {
            return type;
        }

        /**
         * Simulated devices cannot be discovered; this throws an unchecked exception.
         */
        public HeadstartDeviceDiscovery getDeviceDiscovery() {
            throw new UnsupportedOperationException();
        }

        public SyncRawConnection connect(String deviceName) throws HeadstartOperationException {
            try {
                // toPed carries bytes from the connection to the PED, and fromPed carries them
                // back.
                Pipe toPed = Pipe.open();
                Pipe fromPed = Pipe.open();
                final InputStream pedIn = Channels.newInputStream(toPed.source());
                final OutputStream pedOut = Channels.newOutputStream(fromPed.sink());
                // Closes the PED's ends when serve returns or fails, so the connection side then
                // reads end of stream.
                Thread session = new Thread("SimulatedPed " + deviceName) {
                    public void run() {
                        try {
                            ped.serve(pedIn, pedOut);
                        } catch (IOException e) {
                            // the session ends with the link
                        } finally {
                            IOTools.close(pedIn);
                            IOTools.close(pedOut);
                        }
                    }
                };
                // A daemon thread, so a session still blocked on its pipe does not keep the JVM
                // running.
                session.setDaemon(true);
                session.start();
                // The ends are crossed: the connection reads what the PED writes and writes what
                // the PED reads.
                return new StreamRawConnection(Channels.newInputStream(fromPed.source()),
                        Channels.newOutputStream(toPed.sink()));
            } catch (IOException e) {
                throw new HeadstartOperationException(e);
            }
        }

        /**
         * Only the name is used; the descriptor's type and attributes are ignored.
         */
        public SyncRawConnection connect(DeviceDescriptor device) throws HeadstartOperationException {
            return connect(device.getName());
        }
    }
}
