/*
 * Mutable snapshot of the PED during a transaction: a state code, a status message and whether the
 * transaction can be cancelled. It is what onDeviceState receives.
 */
package com.braberix.headstart.eft;

/**
 * State of the PED during a financial transaction, as its event information reports it.
 */
public class DeviceState {

    /**
     * Can be set but has no getter; only toString shows it.
     */
    private int state;
    private String statusMessage;
    /**
     * Stays false until setCancelAllowed is called.
     */
    private boolean cancelAllowed;

    public void setState(int state) {
        this.state = state;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean isCancelAllowed() {
        return cancelAllowed;
    }

    public void setCancelAllowed(boolean cancelAllowed) {
        this.cancelAllowed = cancelAllowed;
    }

    public String toString() {
        return "DeviceState{state=" + state + ", statusMessage=" + statusMessage + ", cancelAllowed="
                + cancelAllowed + '}';
    }
}
