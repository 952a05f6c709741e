/*
 * Tests Bluetooth discovery and connection against the emulated PED that the shared fixture
 * starts. The fixture must be running before any test, so it is started once in @BeforeAll. One
 * test collects devices reported through a listener, checks the PED's service URL, then asks a
 * second manager for its devices and expects the same descriptor among them. The other test checks
 * that connecting by a name no device has fails with a descriptive error.
 */
package com.braberix.headstart.spi.pc.bluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ped.BluetoothPedFixture;

class BluetoothDeviceManagerTest {

    @BeforeAll
    static void startPed() throws Exception {
        BluetoothPedFixture.start();
    }

    @Test
    void inquiryFindsThePedWhichIsThenKnownWithoutOne() throws Exception {
        List<DeviceDescriptor> found = new ArrayList<>();
        DeviceDiscoveryListener listener = new DeviceDiscoveryListener() {
            public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
                found.add(device);
            }

            public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector devices) {
            }
        };
        // Passing true must report the PED through onDeviceFound; the completion callback is
        // ignored, because the test only reads the devices collected here.
        new BluetoothDeviceManager().discoverDevices(listener, true);
        DeviceDescriptor ped = found.stream().filter(d -> d.getName().equals("BraberixPed")).findFirst().orElseThrow();
        // The address in the URL is the one the fixture gives the PED's own Bluetooth stack,
        // followed by channel 1.
        assertEquals("btspp://0B1000000001:1", ped.getAttribute("URL"));
        // contains relies on equals, so a descriptor from one manager must equal the matching
        // descriptor returned by a new manager called with false.
        assertTrue(new BluetoothDeviceManager().discoverDevices(listener, false).contains(ped));
    }

    @Test
    void pedNameThatIsNotKnownIsNotFound() {
        HeadstartOperationException e = assertThrows(HeadstartOperationException.class,
                () -> new BluetoothDeviceManager().connect(new DeviceDescriptor("BT", "NoSuchPed")));
        assertTrue(e.getMessage().contains("No paired Bluetooth devices can be found with this name"));
    }
}
