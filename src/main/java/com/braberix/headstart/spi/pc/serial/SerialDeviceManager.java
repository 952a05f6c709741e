/*
 * Opens serial ports as raw connections and lists serial ports for discovery under the device type
 * "COM". connect looks a port up by name, refuses one that is already owned, opens it with the
 * configured wait, sets fixed line parameters and wraps it in a SerialConnection. Any failure
 * closes a port that was already opened and surfaces as HeadstartOperationException. The nested
 * DeviceDiscovery enumerates the system's serial ports, reports each one to a listener and caches
 * the list for later calls.
 */
package com.braberix.headstart.spi.pc.serial;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialDeviceManager implements DeviceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.braberix.headstart.spi.pc.serial.SerialDeviceManager");
    private static final String PORT_PREFIX = "COM";
    /**
     * Milliseconds passed to CommPortIdentifier.open as the longest wait for the port to become
     * available; 60000 is one minute.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    private final int timeout;

    public SerialDeviceManager(int timeout) {
        Assert.greater(timeout, 0L, "Bad timeout value.");
        this.timeout = timeout;
    }

    public SerialDeviceManager() {
        this(DEFAULT_TIMEOUT);
    }

    @Override
    public String getSupportedDeviceType() {
        return PORT_PREFIX;
    }

    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery() {
        return new DeviceDiscovery();
    }

    @Override
    public SyncRawConnection connect(String portName) throws HeadstartOperationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("connect to device by name: " + portName);
        }
        CommPort port = null;
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // The ConnectorException thrown here and below is caught by this method's own catch
            // and rewrapped, so callers only ever see HeadstartOperationException.
            if (portId.isCurrentlyOwned()) {
                throw new BureauConnector.ConnectorException("Port is currently in use.");
            } else {
                port = portId.open(this.getClass().getName(), timeout);
                if (port instanceof SerialPort) {
                    SerialPort serialPort = (SerialPort) port;
                    configurePort(serialPort);
                    return new SerialConnection(serialPort);
                } else {
                    throw new BureauConnector.ConnectorException("Unsupported port type.");
                }
            }

        } catch (Exception e) {
            // port is still null when the lookup or the ownership check failed, so only a port
            // that was actually opened gets closed, including one of a non-serial type.
            if (port != null) {
                port.close();
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("connection to device by name failed");
            }
            throw new HeadstartOperationException(e);
        }
    }

    @Override
    public SyncRawConnection connect(DeviceDescriptor deviceDescriptor) throws HeadstartOperationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("connect to device by descriptor: " + deviceDescriptor);
        }
        return connect(deviceDescriptor.getName());
    }

    /**
     * Fixed settings of 115200 baud, 8 data bits, 2 stop bits and no parity; with the receive
     * threshold and receive timeout disabled, a read waits until data arrives instead of returning
     * early.
     */
    private void configurePort(SerialPort port) throws Exception {
        int baudRate = 115200;
        int stopBits = SerialPort.STOPBITS_2;
        port.setSerialPortParams(baudRate,
                SerialPort.DATABITS_8,
                stopBits,
                SerialPort.PARITY_NONE);
        port.disableReceiveThreshold();
        port.disableReceiveTimeout();
    }


    /**
     * Holds the listener and device list of its latest run; discoverDevices is synchronized so
     * only one scan uses them at a time, while stop may be called from another thread through the
     * volatile flag.
     */
    public static class DeviceDiscovery implements HeadstartDeviceDiscovery {
        private DeviceDiscoveryListener listener;
        private Vector devices;
        private volatile boolean stopped;

        @Override
        public String getSupportedDeviceType() {
            return SerialDeviceManager.PORT_PREFIX;
        }

        @Override
        public synchronized Vector discoverDevices(DeviceDiscoveryListener listener, boolean invalidateCache) throws HeadstartOperationException {
            Assert.notNull(listener);
            this.listener = listener;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Starting disovering devices (force=" + invalidateCache + ") ...");
            }
            // A non-empty cached list is replayed to the listener without rescanning and without a
            // completion callback; an empty or missing list, or invalidateCache set to true,
            // forces a fresh scan.
            if (!invalidateCache && devices != null && devices.size() > 0) {
                notifyExistingDevices();
            } else {
                reset();
                scanPorts();
                notifyDiscoveryCompleted();
            }
            return devices;
        }

        @Override
        public void stop() {
            stopped = true;
        }

        private void reset() {
            devices = new Vector();
            // Clearing the flag here means a stop issued before this scan does not cut it short.
            stopped = false;
        }

        private void scanPorts() {
            Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
            // stop is checked between ports, so a stopped scan keeps the ports found so far; that
            // partial list is still returned, reported as completed and reused by later calls
            // unless the cache is invalidated.
            while (!stopped && enumeration.hasMoreElements()) {
                CommPortIdentifier id = (CommPortIdentifier) enumeration.nextElement();
                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    DeviceDescriptor device = new DeviceDescriptor(SerialDeviceManager.PORT_PREFIX, id.getName());
                    devices.add(device);
                    notifyDeviceFound(device);
                }
            }
        }

        private void notifyExistingDevices() {
            Enumeration enumeration = devices.elements();
            while (enumeration.hasMoreElements()) {
                notifyDeviceFound((DeviceDescriptor) enumeration.nextElement());
            }
        }

        private void notifyDeviceFound(DeviceDescriptor device) {
            listener.onDeviceFound(this, device);
        }

        private void notifyDiscoveryCompleted() {
            listener.onDiscoveryCompleted(this, devices);
        }

    }
}
