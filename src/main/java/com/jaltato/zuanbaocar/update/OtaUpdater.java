package com.jaltato.zuanbaocar.update;

import android.app.Activity;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;

/** SKELETON */
public class OtaUpdater {
    public static final String TAG = "OtaUpdater";

    public static class Config {
        public void setFilePath(String path) { }
    }

    private final Config config = new Config();

    public OtaUpdater(Activity activity) { }
    public void prepare() { }
    public Config getOtaConfig() { return config; }
    public void startOTA(IUpgradeCallback callback) { }
    public void release() { }
}
