package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.i.b_2;

/** SKELETON */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean isNewReconnectWay);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(b_2 error);
}
