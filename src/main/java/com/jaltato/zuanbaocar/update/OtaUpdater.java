package com.jaltato.zuanbaocar.update;

import android.app.Activity;

import com.jieli.jl_bt_ota.OtaManager;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;

/**
 * Flashes a downloaded firmware file into the box through the OTA SDK: prepare, set the file on
 * getOtaConfig(), startOTA, release.
 */
public class OtaUpdater {
    public static final String TAG = "OtaUpdater";

    private final OtaManager.Config config = new OtaManager.Config();
    private OtaManager manager;

    /** The screen that runs the update; the SDK's manager needs nothing from it. */
    public OtaUpdater(Activity activity) {
    }

    /** Creates the SDK's manager, once. */
    public void prepare() {
        if (manager == null) {
            manager = new OtaManager();
        }
    }

    public OtaManager.Config getOtaConfig() {
        return config;
    }

    /** Flashes the config's file; the callback runs on the SDK's thread. Needs prepare(). */
    public void startOTA(IUpgradeCallback callback) {
        manager.startOTA(config, callback);
    }

    /** Frees the manager, stopping an upgrade that still runs. */
    public void release() {
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }
}
