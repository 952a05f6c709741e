/*
 * Connection to one PED: connect, run a sale or refund that reports state to the listener and asks
 * the verifier about signatures, then disconnect.
 */
package com.braberix.headstart.api;

public interface HeadstartDeviceConnection {

    void connect() throws HeadstartOperationException;

    int getState();

    FinancialTransactionResult sale(int amount, String currency, boolean cardPresent, DeviceStateListener listener,
            SignatureVerifier verifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    FinancialTransactionResult refund(int amount, String currency, boolean cardPresent, DeviceStateListener listener,
            SignatureVerifier verifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    void disconnect();
}
