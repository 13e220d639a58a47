/*
 * Groups four callback pairs, one per server request: a device search's success carries the
 * devices found, the other three succeed without data, and every failure carries a message text.
 */
package com.jaltato.zuanbaocar.http.interfaces;

import com.jaltato.zuanbaocar.bean.DeviceInfo;

import java.util.List;

/**
 * Results of the server requests, delivered on the main thread.
 */
public interface HttpResultListener {

    interface HttpLoginListener {
        void success();

        void fail(String message);
    }

    interface HttpSearchDeviceListener {
        void success(List<DeviceInfo> deviceInfos);

        void fail(String message);
    }

    interface HttpUnBindingDeviceListener {
        void success();

        void fail(String message);
    }

    interface HttpRemoteControlListener {
        void success();

        void fail(String message);
    }
}
