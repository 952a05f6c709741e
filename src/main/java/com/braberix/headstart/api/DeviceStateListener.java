/*
 * Callbacks through which a device connection reports PED state changes and how a transaction
 * ended, successfully or with an error.
 */
package com.braberix.headstart.api;

import com.braberix.headstart.eft.DeviceState;

public interface DeviceStateListener {

    void onDeviceState(HeadstartDeviceConnection connection, DeviceState state);

    void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result);

    void onTransactionError(HeadstartDeviceConnection connection, Throwable error);
}
