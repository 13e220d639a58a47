package com.jaltato.zuanbaocar;

import android.app.Application;

import com.jaltato.zuanbaocar.ble.BleCTools;
import com.jaltato.zuanbaocar.bean.ShopInfo;
import com.jaltato.zuanbaocar.common.SessionInfo;
import com.jaltato.zuanbaocar.utils.SpUtils;

import java.util.ArrayList;

/**
 * The application: holds the one BLE link, the one session and the one preferences store, and
 * answers what the screens ask of the connected vehicle.
 */
public class PhoneApplication extends Application {

    public final SessionInfo userInfo = new SessionInfo();
    public SpUtils spUtils;
    public BleCTools bleCTools;
    public ArrayList<ShopInfo> shopInfos = new ArrayList<>();
    private ShopManager shopManager;

    // 卡片配置 (sp_json_type)
    public int cardJsonVersion;
    public int cardAutoFlame;
    public int cardWarnType;
    public int cardCarFindType;
    public int cardCarBtConnect;
    public int cardStartType;
    public int cardCarKeyStarType;
    public int cardCarBarrelLock;
    public int cardCarSpeedWarnSwitch;

    // 车辆设置的缓存值，由车辆的状态回复更新
    public int sw1;
    public int sw2;
    public int sw4;
    public int sw5;
    public int sw6;
    public int mode;
    public int subMode;
    public int timeSync;
    public int naviSync;
    public int appState;
    public int hidBindMode;
    public int audioBindMode;
    public boolean addingNewDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        spUtils = new SpUtils(this);
        shopManager = new ShopManager(spUtils);
        bleCTools = new BleCTools(this);
        timeSync = spUtils.getInt("sp_time_yb_sync", 0);
        naviSync = spUtils.getInt("sp_navi_yb_sync", 0);
    }

    public BleCTools bleTools() {
        return bleCTools;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    /** Bit {@code bit} of the vehicle's feature byte {@code index}: 1 or 0. */
    public int getFeatureBit(int index, int bit) {
        return (bleCTools.features[index] >> bit) & 1;
    }

    /** Capability byte {@code index} of the vehicle, 0..255. */
    public int getDeviceCapability(int index) {
        return bleCTools.capabilities[index] & 0xFF;
    }

    /** The connected vehicle's model string, empty before its first reply. */
    public String GetDevices() {
        return bleCTools.model;
    }

    public int getDeviceType() {
        return bleCTools.deviceType;
    }

    /** Capability 0: the box runs a reduced feature set. */
    public boolean isReducedMode() {
        return getDeviceCapability(0) == 1;
    }

    /** Capability 1: the newest settings card version the box understands. */
    public int getSupportedCardVersion() {
        return getDeviceCapability(1);
    }

    /** Capability 2: the box takes firmware updates. */
    public boolean isOtaSupported() {
        return getDeviceCapability(2) == 1;
    }

    public String getHidName() {
        return bleCTools.hidName;
    }

    public String getCarBtName() {
        return bleCTools.carBtName;
    }

    /** The server's id of the user, stored by the login under fxft_login_<userName>. */
    public String getUserId() {
        return String.valueOf(spUtils.getInt("fxft_login_" + userInfo.userName, 0));
    }

    public int getLoginType() {
        return userInfo.loginType;
    }

    public boolean hasBoundDevices() {
        return userInfo.hasDevice;
    }
}
