/*
 * Stand-in for the OTA SDK (com.jieli.jl_bt_ota), which is not served: what an upgrade reports.
 * onStartOTA comes first; then onProgress (type 0 verify, 1 upgrade; 0..100); it ends in onStopOTA
 * (done), onCancelOTA (stopped by release) or onError.
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean isNewReconnectWay);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
