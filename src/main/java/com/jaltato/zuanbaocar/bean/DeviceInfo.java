package com.jaltato.zuanbaocar.bean;

/**
 * A device as the server lists it for the user.
 */
public class DeviceInfo {
    public String deviceId;
    public String deviceName;
    public String imei;
    public String type;
    public String bindTime;

    public DeviceInfo(String deviceId, String deviceName, String imei, String type, String bindTime) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.imei = imei;
        this.type = type;
        this.bindTime = bindTime;
    }

    /** The number the device is bound under: its terminal id. */
    public String getBindNumber() {
        return deviceId;
    }
}
