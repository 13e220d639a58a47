/*
 * Handles the device-list response. It turns each entry in Result into a DeviceInfo, saves it to
 * the database and updates the session's user info for the matching terminal. It then hands the
 * list to the listener. It also handles an empty list with no bound devices, and a code-5 answer
 * that starts a relogin. Unlike LoginCallback, it calls the listener without a null check.
 */
package com.jaltato.zuanbaocar.http;

import android.text.TextUtils;

import com.jaltato.zuanbaocar.bean.DeviceInfo;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SearchDeviceCallback implements HttpLink.ReqCallBack<String> {
    final HttpResultListener.HttpSearchDeviceListener listener;
    final int type;
    final DeviceHttpClient deviceHttpClient;
    SearchDeviceCallback(DeviceHttpClient deviceHttpClient, HttpResultListener.HttpSearchDeviceListener listener, int type) {
        this.deviceHttpClient = deviceHttpClient;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void onReqSuccess(String data) {
        try {
            String message;
            JSONArray jsonArray;
            boolean success;
            JSONObject object = new JSONObject(data);
            success = object.optBoolean("Success");
            message = object.optString("Message");
            jsonArray = object.optJSONArray("Result");
            int code = object.optInt("Code");
            // Code 5 is checked before Success. It starts a relogin with the stored credentials
            // and returns, so the listener hears back only through ReloginListener. If no
            // credentials are stored, the listener is told the server's message.
            if (code == 5) {
                if (!TextUtils.isEmpty(deviceHttpClient.session.userInfo.userName) && !TextUtils.isEmpty(deviceHttpClient.session.userInfo.password)) {
                    // 使用保存的账号密码重新登录
                    deviceHttpClient.loginWithPassword(deviceHttpClient.session.userInfo.userName, deviceHttpClient.session.userInfo.password, 1, new ReloginListener(this));
                } else {
                    listener.fail(message);
                }
                return;
            }

            // As in login, a true Success flag without a Result array is reported as a failure
            // with the server message.
            if (success && jsonArray != null) {
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject info = jsonArray.getJSONObject(i);
                    // getString throws when a required key is missing. The catch then reports the
                    // parser message, but devices saved in earlier iterations stay in the
                    // database. Terminal is optional and becomes "" when absent.
                    String terminalId = info.getString("TerminalId");
                    String deviceName = info.getString("TerminalName");
                    String imei = info.optString("Terminal");
                    String type = info.getString("TerminalType");
                    String bindTime = info.getString("BindTime");
                    // The loop's local type holds TerminalType and hides the field, so the save
                    // uses this.type, the value given to the constructor.
                    DeviceInfo deviceInfo = new DeviceInfo(terminalId, deviceName, imei, type, bindTime);
                    // An exact, case-sensitive match with the session's terminal id copies that
                    // device's IMEI and bind time into the user info.
                    if (terminalId.equals(deviceHttpClient.session.userInfo.terminalId)) {
                        deviceHttpClient.session.userInfo.terminal = imei;
                        deviceHttpClient.session.userInfo.bindTime = bindTime;
                    }
                    // 保存记录
                    DatabaseManager.getInstance(deviceHttpClient.context).
                            saveDevice(deviceHttpClient.session.userInfo.userName, String.valueOf(this.type), terminalId, null, null,
                                   imei, false, 0, 0);

                    // 1.如果是选择自动登录，则需要在确定终端ID，是爱车状态
                    if (deviceHttpClient.session.userInfo.autoLogin  && !TextUtils.isEmpty(deviceHttpClient.session.userInfo.terminalId) && !TextUtils.isEmpty(terminalId)
                            && deviceHttpClient.session.userInfo.terminalId.equalsIgnoreCase(terminalId) && !TextUtils.isEmpty(deviceName) && deviceName.equalsIgnoreCase("中控盒子")
                            && deviceHttpClient.session.getLoginType()!= 1)
                    {
                        // Set only when all of these hold: auto-login is on, both terminal ids are
                        // non-empty and equal ignoring case, the device name matches the fixed box
                        // name, and the session's login type is not 1. The new state is then
                        // written to the device's binding record.
                        deviceHttpClient.session.userInfo.state = 20;
                        DatabaseManager.getInstance(deviceHttpClient.session).updateDeviceBinding(deviceHttpClient.session.userInfo.userName, deviceHttpClient.session.userInfo.deviceId, null, null, null, null, false, 0,
                                deviceHttpClient.session.userInfo.terminalId, 10000, null, null, null, String.valueOf(deviceHttpClient.session.userInfo.state), null, null);
                    }
                    deviceInfoList.add(deviceInfo);
                }
                // 2. 如果没有绑定设备，则需要把爱车状态设置为0
                if (deviceInfoList.size() == 0 && !deviceHttpClient.session.hasBoundDevices()
                        && deviceHttpClient.session.userInfo.state != 21) {
                    // Reached only when the server lists no devices, the session reports no bound
                    // devices and the state is not 21. It resets the state to 0.
                    deviceHttpClient.session.userInfo.state = 0;
                    //  恢复默认的数据库
                    DatabaseManager.getInstance(deviceHttpClient.session).deleteRecords("user_message", "_id>1 and user_name=?", new String[]{deviceHttpClient.session.userInfo.userName});
                    DatabaseManager.getInstance(deviceHttpClient.context).updateDeviceBinding(deviceHttpClient.session.userInfo.userName, deviceHttpClient.session.userInfo.deviceId, "", deviceHttpClient.session.userInfo.latitude,
                            deviceHttpClient.session.userInfo.longitude, deviceHttpClient.session.userInfo.terminal, true, 2, null, 10000, null, null, "我的爱车", null, null, null);

                }
                // The listener gets the full list, empty or not, after all database writes above
                // have been issued.
                listener.success(deviceInfoList);
            } else {
                listener.fail(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();

            listener.fail(e.getMessage());
        }
    }

    @Override
    public void onReqFailed(String data, int code) {
        // Transport and HTTP errors pass straight through with HttpLink's message; the code is not
        // forwarded.
        listener.fail(data);
    }
}
