/*
 * Holds the logged-in account and the current device as public fields, shared through
 * PhoneApplication.userInfo. In the code shown: btMac picks the device MainActivity connects to,
 * btSn is set from the box's INFO reply, loginType is set by loginWithPassword, and hasDevice
 * answers isBind and hasBoundDevices.
 */
package com.jaltato.zuanbaocar.common;

import java.util.ArrayList;

/**
 * The logged-in user and the current device.
 */
public class SessionInfo {
    // 账户
    public String userName;
    public String password;
    public String userId;
    public String token;
    public int loginType;
    public boolean autoLogin;
    public long lastLoginTime;
    public String deviceId;

    // 当前设备
    public boolean hasDevice;
    public boolean deviceBound;
    public String deviceNumber;
    public String deviceExtra;
    public String bindNumber;
    public String terminalId;
    public String terminal;
    public String bindTime;
    public String imei;
    public String iccid;
    public String nickname;
    public int deviceType;
    public String deviceVersion;
    public Object deviceStatus;
    public int state;
    public String latitude;
    public String longitude;
    public String btMac;
    public String previousBtMac;
    public String btSn;
    public ArrayList<String> btMacs = new ArrayList<>();

    // 当前商家
    public String shopTitle;
    public String shopImageUrl;
    public int shopImageRes = -1;

    /** A user with a bound device. */
    public boolean isBind() {
        return hasDevice;
    }
}
