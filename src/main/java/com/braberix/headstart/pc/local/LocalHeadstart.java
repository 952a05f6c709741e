/*
 * Process-wide Headstart that routes requests through two lookup tables, both filled once in the
 * private constructor. Device managers are keyed by the type each one reports; a Bluetooth manager
 * and a serial manager are registered. Protocols are keyed by name and hold one Mped400. To open a
 * connection it looks up the protocol first and the device manager second, then lets the protocol
 * build the connection over that manager. An unknown name in either table becomes a
 * HeadstartOperationException.
 */
package com.braberix.headstart.pc.local;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.pc.bluetooth.BluetoothDeviceManager;
import com.braberix.headstart.spi.pc.mped400.Mped400;
import com.braberix.headstart.spi.pc.serial.SerialDeviceManager;

import java.util.Hashtable;

/**
 * Headstart on this computer: PEDs over Bluetooth ("BT") and serial ports ("COM"), spoken to in "EFT".
 */
public class LocalHeadstart implements Headstart {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static LocalHeadstart instance;

    private final Hashtable deviceManagers = new Hashtable();
    private final Hashtable protocols = new Hashtable();

    /**
     * If two managers reported the same type, the one registered later would replace the earlier
     * one in the table.
     */
    private LocalHeadstart() {
        register(new BluetoothDeviceManager());
        register(new SerialDeviceManager());
        HeadstartProtocol protocol = new Mped400();
        protocols.put(protocol.getName(), protocol);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LocalHeadstart getInstance() {
        if (instance == null) {
            instance = new LocalHeadstart();
        }
        return instance;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        return getDeviceManager(deviceType).getDeviceDiscovery();
    }

    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String protocolName, byte[] secret)
            throws HeadstartOperationException {
        HeadstartProtocol protocol = (HeadstartProtocol) protocols.get(protocolName);
        if (protocol == null) {
            throw new HeadstartOperationException("Unsupported protocol: " + protocolName);
        }
        // An unknown protocol is reported before the device type is checked, so a request with
        // both wrong names names only the protocol.
        return protocol.openDeviceConnection(getDeviceManager(device.getType()), device, secret);
    }

    private void register(DeviceManager manager) {
        // The key is whatever the manager reports, so lookups by type only find managers whose
        // reported type matches exactly.
        deviceManagers.put(manager.getSupportedDeviceType(), manager);
    }

    private DeviceManager getDeviceManager(String deviceType) throws HeadstartOperationException {
        DeviceManager manager = (DeviceManager) deviceManagers.get(deviceType);
        if (manager == null) {
            throw new HeadstartOperationException("Unsupported device type: " + deviceType);
        }
        return manager;
    }
}
