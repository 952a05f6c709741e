/*
 * Mutable holder filled from the PED's XML answers: a type code, status message, serial number,
 * battery status, batteryMv, charging and external power flags, and Bluetooth details.
 */
package com.braberix.headstart.api;

/**
 * Status the PED reports in its XML answers.
 */
public class XMLCommandResult {

    public int type;
    public String statusMessage;
    public String serialNumber;
    public int batteryStatus;
    public int batteryMv;
    public boolean batteryCharging;
    public boolean externalPower;
    /**
     * May be null when the answer has no Bluetooth details; toString then prints "null".
     */
    public BluetoothInformation btInfo;

    public String toString() {
        return "XMLCommandResult{type=" + type + ", statusMessage=" + statusMessage + ", serialNumber=" + serialNumber
                + ", batteryStatus=" + batteryStatus + ", batteryMv=" + batteryMv + ", batteryCharging="
                + batteryCharging + ", externalPower=" + externalPower + ", btInfo=" + btInfo + '}';
    }
}
