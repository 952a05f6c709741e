/*
 * Holder for the PED's Bluetooth name, its previous name and whether a reconnect is needed, with a
 * readable toString.
 */
package com.braberix.headstart.api;

public class BluetoothInformation {

    public String oldBluetoothName;
    public Boolean bTReconnectRequired;
    public String bluetoothName;

    public String toString() {
        return "BluetoothInformation{oldBluetoothName=" + oldBluetoothName + ", bTReconnectRequired="
                + bTReconnectRequired + ", bluetoothName=" + bluetoothName + '}';
    }
}
