/*
 * Finds Bluetooth devices through the JSR-82 DiscoveryAgent and opens serial-port (btspp)
 * connections to them, wrapping each in a BluetoothConnection. Discovery either replays a cached
 * list seeded from preknown and cached devices, or runs a live inquiry that blocks the caller
 * until the inquiry completes or stop() cancels it. The devices Vector and inquiryListener are
 * shared state. discoverDevices and stop synchronize on the manager, and the inquiry callbacks
 * wake the waiting caller through the same monitor. Descriptors carry the device address and a
 * prebuilt SPP URL so later connects can skip discovery.
 */
package com.braberix.headstart.spi.pc.bluetooth;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDeviceManager implements HeadstartDeviceDiscovery, DeviceManager {

  final static Logger LOG = LoggerFactory.getLogger("com.braberix.headstart.spi.pc.bluetooth.BluetoothDeviceManager");

  static final String UNKNOWN_DEVICE_NAME = "Unknown Bluetooth device";
  static final String ATTRIBUTE_URL = "URL";
  static final String ATTRIBUTE_ADDRESS = "Address";
  static final int RFCOMM_CHANNEL = 1; // Serial Port Service
  static final String CONNECT_TIMEOUT = "6000";

  final Vector<DeviceDescriptor> devices = new Vector<>();
  DiscoveryListener inquiryListener = null;

  public BluetoothDeviceManager() {
    // Set only when absent, so a timeout given on the command line or by earlier code keeps
    // priority.
    if (System.getProperty("bluecove.connect.timeout") == null) {
      System.setProperty("bluecove.connect.timeout", CONNECT_TIMEOUT);
    }
  }

  @Override
  public String getSupportedDeviceType() {
    return "BT";
  }

  @Override
  public HeadstartDeviceDiscovery getDeviceDiscovery() {
    return this;
  }

  // Direct connection of Bluetooth device by Headstart device name
  @Override
  public SyncRawConnection connect(String headstartDeviceName) throws HeadstartOperationException {

    LOG.debug("connect to device by name: " + headstartDeviceName);

    try {
      DeviceDescriptor rd = null;
      // Searches only preknown and cached devices, not the results of a live inquiry. The first
      // descriptor whose friendly name equals the argument wins, and set iteration order is
      // unspecified when names repeat.
      for (DeviceDescriptor d : getKnownDevices()) {
        if (headstartDeviceName.equals(d.getName())) {
          rd = d;
          break;
        }
      }
      if (rd == null) {
        throw new HeadstartOperationException(
            "No paired Bluetooth devices can be found with this name. Try to discover devices first");
      }

      StreamConnection sc = (StreamConnection) Connector.open(rd.getAttribute(ATTRIBUTE_URL));
      return new BluetoothConnection(sc);

    } catch (IOException e) {
      throw new HeadstartOperationException(
          "Bluetooth communication error while connecting to Bluetooth device \""
              + headstartDeviceName + '"',
          e);
    }
  }

  @Override
  public SyncRawConnection connect(DeviceDescriptor deviceInfo) throws HeadstartOperationException {

    LOG.debug("connect to device by descriptor: " + deviceInfo);
    try {
      String url = deviceInfo.getAttribute(ATTRIBUTE_URL);
      if (null == url) {

        // Without a URL, build an SPP URL from the device address if one is known
        String address = deviceInfo.getAttribute(ATTRIBUTE_ADDRESS);
        if (null != address) {
          url = buildSppUrl(address);
        }
      }
      if (null != url) {
        StreamConnection sc = (StreamConnection) Connector.open(url);
        return new BluetoothConnection(sc);
      }

      // Fall back to call by device name
      return connect(deviceInfo.getName());

    } catch (Exception e) {
      // The catch takes every exception, so a HeadstartOperationException from the name lookup is
      // logged and wrapped again.
      LOG.error("Error connecting to remote device", e);
      throw new HeadstartOperationException(e);
    }
  }

  @Override
  public synchronized Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener listener, boolean keepRunning)
      throws HeadstartOperationException {

    Assert.notNull(listener);
    if (LOG.isInfoEnabled()) {
      LOG.info("Starting disovering devices (force=" + keepRunning + ") ...");
    }
    try {
      // Without keepRunning the earlier results are reused. Known devices are loaded only when the
      // list is empty, and the listener still gets one onDeviceFound per entry plus
      // onDiscoveryCompleted.
      if (!keepRunning) {
        if (devices.isEmpty()) {
          devices.addAll(getKnownDevices());
        }
        for (DeviceDescriptor dd : devices) {
          listener.onDeviceFound(this, dd);
        }
        listener.onDiscoveryCompleted(this, devices);
        return devices;
      }

      DiscoveryAgent da = LocalDevice.getLocalDevice().getDiscoveryAgent();

      // A live run discards previous results; the returned Vector is this same shared instance, so
      // callers see it change on the next discovery.
      devices.clear();
      inquiryListener = new DiscoveryListener() {

        @Override
        public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void serviceSearchCompleted(int transID, int respCode) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void inquiryCompleted(int discType) {
          // Locks the outer manager because wait() below holds that monitor; notifyAll releases
          // the blocked discoverDevices.
          synchronized (BluetoothDeviceManager.this) {
            BluetoothDeviceManager.this.notifyAll();
          }
        }

        @Override
        public void deviceDiscovered(RemoteDevice rd, DeviceClass cod) {
          DeviceDescriptor dd = toDescriptor(rd);
          LOG.debug("call onDeviceFound :" + dd);
          listener.onDeviceFound(BluetoothDeviceManager.this, dd);
          devices.add(dd);
        }
      };
      // If the inquiry does not start, no wait happens and the listener is told discovery
      // completed with an empty list.
      if (da.startInquiry(DiscoveryAgent.GIAC, inquiryListener)) {
        try {
          // wait() releases the manager's lock, which is what lets the synchronized stop() and the
          // inquiryCompleted callback get in.
          wait(); // Not using a timeout. Application must use stop().
        } catch (InterruptedException e) {
          // An interrupt cancels the inquiry and restores the thread's interrupt flag, then falls
          // through to report what was found so far.
          da.cancelInquiry(inquiryListener);
          Thread.currentThread().interrupt();
        }
      }
      LOG.debug("call onDiscoveryCompleted, total devices found :" + devices.size());
      listener.onDiscoveryCompleted(this, devices);
      return devices;

    } catch (IOException e) {
      throw new HeadstartOperationException("Communication error during Bluetooth device discovery", e);
    } finally {
      LOG.trace("Clean up listener from discoverDevices() operation");
      inquiryListener = null;
    }
  }

  @Override
  public synchronized void stop() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("stop() called");
    }
    // Nothing to cancel when no live discovery is running.
    if (null == inquiryListener) {
      return;
    }

    try {
      // Stop discovery process.
      final DiscoveryAgent da = LocalDevice.getLocalDevice().getDiscoveryAgent();
      da.cancelInquiry(inquiryListener); // Make sure device discovery stops.
      notifyAll();

    } catch (IOException e) {
      LOG.error("Error while cancelling Bluetooth discovery process", e);
    } finally {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Clean up listener from stop() operation");
      }
      inquiryListener = null;
    }
  }

  Collection<DeviceDescriptor> getKnownDevices() throws IOException {

    DiscoveryAgent da = LocalDevice.getLocalDevice().getDiscoveryAgent();
    Set<DeviceDescriptor> result = new HashSet<>();
    // Merges devices the platform already knows (PREKNOWN) with those from earlier inquiries
    // (CACHED); a null array from either query is skipped.
    RemoteDevice[] rds = da.retrieveDevices(DiscoveryAgent.PREKNOWN);
    if (rds != null) {
      for (RemoteDevice rd : rds) {
        result.add(toDescriptor(rd));
      }
    }
    rds = da.retrieveDevices(DiscoveryAgent.CACHED);
    if (rds != null) {
      for (RemoteDevice rd : rds) {
        result.add(toDescriptor(rd));
      }
    }
    return result;
  }

  String buildSppUrl(String address) {
    return new StringBuilder(32)
        .append("btspp://")
        .append(address)
        .append(':').append(RFCOMM_CHANNEL)
        .toString();
  }

  DeviceDescriptor toDescriptor(RemoteDevice remoteDevice) {

    String friendlyName = getDeviceName(remoteDevice);
    String address = remoteDevice.getBluetoothAddress();
    DeviceDescriptor descriptor = new DeviceDescriptor("BT", friendlyName);
    descriptor.setAttribute(ATTRIBUTE_ADDRESS, address);
    // Type BT matches getSupportedDeviceType; the URL always uses RFCOMM channel 1.
    descriptor.setAttribute(ATTRIBUTE_URL, buildSppUrl(address));

    return descriptor;
  }

  String getDeviceName(RemoteDevice remoteDevice) {

    String friendlyName = UNKNOWN_DEVICE_NAME;
    try {
      // false asks for the name without forcing a new remote query; on IOException the placeholder
      // name is returned.
      friendlyName = remoteDevice.getFriendlyName(false);
    } catch (IOException e) {
      // Swallow it and return unknown
    }
    return friendlyName;
  }
}
