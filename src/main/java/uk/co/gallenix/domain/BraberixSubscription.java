/*
 * Subscription subtype that adds a device's Bluetooth identifier, shared secret and alias, each a
 * plain String with its own getter and setter pair.
 */
package uk.co.gallenix.domain;

public class BraberixSubscription extends Subscription {

    private String BluetoothId;

    private String SharedSecret;

    private String deviceAlias;

    public BraberixSubscription() {

    };

    public String getBluetoothId() {
        return BluetoothId;
    }

    public void setBluetoothId(String BlueToothId) {
        this.BluetoothId = BlueToothId;
    }

    public String getSharedSecret() {
        return SharedSecret;
    }

    public void setSharedSecret(String SharedSecret) {
        this.SharedSecret = SharedSecret;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

}
