/*
 * Finds devices of one type, reports them to a listener and returns them; invalidateCache and stop
 * control the search.
 */
package com.braberix.headstart.api;

import java.util.Vector;

public interface HeadstartDeviceDiscovery {

    String getSupportedDeviceType();

    Vector discoverDevices(DeviceDiscoveryListener listener, boolean invalidateCache) throws HeadstartOperationException;

    void stop();
}
