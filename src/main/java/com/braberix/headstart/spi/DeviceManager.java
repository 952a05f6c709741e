/*
 * Service for one device type: reports the type it handles, provides a discovery, and opens a
 * synchronous raw connection by name or by descriptor.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

/**
 * Finds and opens the devices of one type.
 */
public interface DeviceManager {

    String getSupportedDeviceType();

    HeadstartDeviceDiscovery getDeviceDiscovery();

    SyncRawConnection connect(String deviceName) throws HeadstartOperationException;

    SyncRawConnection connect(DeviceDescriptor device) throws HeadstartOperationException;
}
