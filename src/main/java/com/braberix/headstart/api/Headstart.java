/*
 * Entry point to PEDs: gets the discovery for a device type, or opens a connection to a device in
 * a named protocol with a secret.
 */
package com.braberix.headstart.api;

public interface Headstart {

    HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException;

    HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String protocolName, byte[] secret)
            throws HeadstartOperationException;
}
