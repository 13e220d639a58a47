/*
 * Handles the password-login response. It parses the JSON, and on success stores the returned
 * token and user id in the session and installs the token as HttpLink's post-login token before
 * telling the listener. On failure it tells the listener the server's message. If that message
 * contains the wrong-password text, it first starts another login for the same user.
 */
package com.jaltato.zuanbaocar.http;

import android.text.TextUtils;

import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;
import com.jaltato.zuanbaocar.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginCallback implements HttpLink.ReqCallBack<String> {
    final String userName;
    final String password;
    final HttpResultListener.HttpLoginListener listener;
    final DeviceHttpClient deviceHttpClient;
    LoginCallback(DeviceHttpClient deviceHttpClient, String userName, HttpResultListener.HttpLoginListener listener, String password) {
        this.deviceHttpClient = deviceHttpClient;
        this.userName = userName;
        this.listener = listener;
        this.password = password;
    }

    @Override
    public void onReqSuccess(String data) {
        try {
            LogUtils.d("HttpManage", "loginPassword_fxft  onReqSuccess---->" + data);
            // A body that is not valid JSON ends in the catch below, and the listener gets the
            // parser's message.
            JSONObject object = new JSONObject(data);
            String message;
            JSONObject jsonObject = object.optJSONObject("Result");
            boolean success = object.optBoolean("Success");
            message = object.optString("Message");
            // Success needs both a true Success flag and a Result object; either one alone counts
            // as a failure.
            if (success && jsonObject != null) {
                String token = jsonObject.optString("Token");
                // The session keeps even an empty token, but HttpLink's token is replaced only by
                // a non-empty one, so an empty value leaves the earlier post-login token in the
                // request headers.
                deviceHttpClient.session.userInfo.token = token;
                if (!TextUtils.isEmpty(deviceHttpClient.session.userInfo.token)) {
                    HttpLink.getInstance(deviceHttpClient.context).setToken(token, 1);    // 设置全局的token
                }
                int userId = jsonObject.optInt("Id");
                // A missing Id is stored as 0, the optInt default, under a key formed from the
                // user name.
                deviceHttpClient.session.spUtils.putInt("fxft_login_" + userName, userId);
                deviceHttpClient.session.userInfo.lastLoginTime = System.currentTimeMillis();
                if (listener != null) {
                    listener.success();
                }
            } else {
                if (!TextUtils.isEmpty(message) && message.contains("密码错误")){
                   // This retry uses type 9 and no listener, so its outcome is never reported; the
                   // listener still hears this failure below.
                   DeviceHttpClient.getInstance(deviceHttpClient.session).loginWithPassword(userName, password, 9,null);
                }
                if (listener != null) {
                    listener.fail(message);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.i("HttpManage", "------loginPassword_fxft---erorr--" + e.getMessage());
            if (listener != null) {
                listener.fail(e.getMessage());
            }
        }
    }

    @Override
    public void onReqFailed(String data, int code) {
        if (listener != null) {
            listener.fail(data);
        }
    }
}
