package ru.zenrenix.taxophone.provider.payment_provider.models;

/** What the payment provider knows of this device, for its fraud checks. */
public class DeviceInfo {

    private String deviceId;
    private String sessionId;

    public static DeviceInfo getEmpty() {
        return new DeviceInfo();
    }
}
