package com.braberix.headstart.api;

/**
 * Asked by the PED to check the customer's signature on the merchant receipt.
 */
public interface SignatureVerifier {

    void verifySignature(HeadstartDeviceConnection connection, String receipt) throws SignatureVerificationException;

    void verifySignature(HeadstartDeviceConnection connection, String receipt, int timeout)
            throws SignatureVerificationException;
}
