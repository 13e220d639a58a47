/*
 * Turns the outcome of a relogin, started when a device search gets code 5, into a failure report
 * to that search's listener.
 */
package com.jaltato.zuanbaocar.http;

import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;

class ReloginListener implements HttpResultListener.HttpLoginListener {

    final SearchDeviceCallback searchDeviceCallback;

    ReloginListener(SearchDeviceCallback searchDeviceCallback) {
        this.searchDeviceCallback = searchDeviceCallback;
    }

    @Override
    public void success() {
        // A successful relogin tells the listener to try again, but only when auto-login is on;
        // otherwise the listener hears nothing.
        if (searchDeviceCallback.listener != null  && searchDeviceCallback.deviceHttpClient.session.userInfo.autoLogin){
            searchDeviceCallback.listener.fail("再试一次");
        }

    }

    @Override
    public void fail(String message) {
        if (searchDeviceCallback.listener != null) {
            searchDeviceCallback.listener.fail("用户错误，请退出登录重新登录");
        }
    }
}
