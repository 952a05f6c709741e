package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;

/**
 * Protocol spoken to a PED over a device manager's raw connection.
 */
public interface HeadstartProtocol {

    String getName();

    HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor device, byte[] secret);
}
