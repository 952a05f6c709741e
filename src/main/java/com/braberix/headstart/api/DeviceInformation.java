/*
 * Immutable record of the PED's identity, software versions, buffer size and status message, set
 * all at once by its constructor.
 */
package com.braberix.headstart.api;

/**
 * What the PED tells about itself when initialised.
 */
public class DeviceInformation {

    public final String manufacturerCode;
    public final String modelCode;
    public final String serialNumber;
    public final String applicationName;
    public final String applicationVersion;
    public final String publicKeyVersion;
    public final String emvParametersVersion;
    public final String generalParametersVersion;
    public final int bufferSize;
    public final String statusMessage;

    /**
     * Nine of the ten arguments are Strings in field order, so two swapped arguments still compile
     * and only show up as wrong values.
     */
    public DeviceInformation(String manufacturerCode, String modelCode, String serialNumber, String applicationName,
            String applicationVersion, String publicKeyVersion, String emvParametersVersion,
            String generalParametersVersion, int bufferSize, String statusMessage) {
        this.manufacturerCode = manufacturerCode;
        this.modelCode = modelCode;
        this.serialNumber = serialNumber;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.publicKeyVersion = publicKeyVersion;
        this.emvParametersVersion = emvParametersVersion;
        this.generalParametersVersion = generalParametersVersion;
        this.bufferSize = bufferSize;
        this.statusMessage = statusMessage;
    }

    public String toString() {
        // Prints only identity, application version, buffer size and status; the public key, EMV
        // parameters and general parameters versions are left out, so read those from the fields.
        return "DeviceInformation{manufacturerCode=" + manufacturerCode + ", modelCode=" + modelCode
                + ", serialNumber=" + serialNumber + ", applicationName=" + applicationName
                + ", applicationVersion=" + applicationVersion + ", bufferSize=" + bufferSize
                + ", statusMessage=" + statusMessage + '}';
    }
}
