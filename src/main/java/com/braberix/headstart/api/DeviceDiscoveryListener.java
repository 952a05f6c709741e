/*
 * Callbacks a discovery makes when it finds a device and when it completes, with the Vector of
 * found devices.
 */
package com.braberix.headstart.api;

import java.util.Vector;

public interface DeviceDiscoveryListener {

    void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device);

    void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector devices);
}
