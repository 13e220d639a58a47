/*
 * Builds the app's JSON POST requests and hands them to HttpLink, with the server base address
 * taken from preferences. Each public call assembles a body with json and sends it through post.
 * Login and device search use their own callback classes. Unbind and activation share reply, which
 * reads Success and Message from the server's JSON. Login records the login type on the session
 * before the request goes out.
 */
package com.jaltato.zuanbaocar.http;

import android.content.Context;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The app's requests to its server, each through HttpLink. The server's base address is the
 * preference sp_server_url.
 */
public class DeviceHttpClient {
    public static final String DEFAULT_SERVER = "http://gps.service.example:8099/";
    private static DeviceHttpClient instance;

    final PhoneApplication session;
    final Context context;

    private DeviceHttpClient(PhoneApplication session) {
        this.session = session;
        this.context = session;
    }

    public static synchronized DeviceHttpClient getInstance(Context context) {
        // Rebuilt when called with another application's context; the cast requires the
        // application to be a PhoneApplication.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceHttpClient((PhoneApplication) context.getApplicationContext());
        }
        return instance;
    }

    public String getServer() {
        // Read on every request, so a changed sp_server_url applies from the next call. Paths are
        // appended directly, so the stored base needs its trailing slash.
        return session.spUtils.getString("sp_server_url", DEFAULT_SERVER);
    }

    private void post(String path, JSONObject body, int desType, HttpLink.ReqCallBack<String> callback) {
        // desType is 0 for login and 1 for the other requests; it is passed to HttpLink unchanged.
        HttpLink.getInstance(context).request(getServer() + path, 1, body.toString(), null, desType, callback);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Arguments alternate name and value. JSONObject.put with a null value removes the
            // key, which is why checkActivation passes JSONObject.NULL.
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, for example from a NaN number, becomes unchecked, so callers need
            // no try block.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    public void loginWithPassword(String userName, String password, int type, HttpResultListener.HttpLoginListener listener) {
        // Set before the request, so it stays even when the login fails.
        session.userInfo.loginType = type;
        post("api/login", json("UserName", userName, "Password", password, "LoginType", type), 0,
                new LoginCallback(this, userName, listener, password));
    }

    public void searchDevices(int userId, int type, HttpResultListener.HttpSearchDeviceListener listener) {
        post("api/device/search", json("UserId", userId, "Type", type), 1, new SearchDeviceCallback(this, listener, type));
    }

    public void unbindDevice(int userId, String terminalId, int type, HttpResultListener.HttpUnBindingDeviceListener listener) {
        post("api/device/unbind", json("UserId", userId, "TerminalId", terminalId, "Type", type), 1,
                reply(listener::success, listener::fail));
    }

    /** Asks whether the box with serial {@code sn} has its dealer functions activated. */
    public void checkActivation(String sn, HttpResultListener.HttpRemoteControlListener listener) {
        // A null serial is sent as JSON null instead of being left out of the body.
        post("api/device/activation", json("Sn", sn == null ? JSONObject.NULL : sn), 1,
                reply(listener::success, listener::fail));
    }

    /** A reply with Success runs {@code success}; any other reply or failure tells {@code fail} its message. */
    private static HttpLink.ReqCallBack<String> reply(final Runnable success, final Consumer<String> fail) {
        return new HttpLink.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String data) {
                JSONObject object = parse(data);
                // optBoolean gives false when Success is missing or not a boolean, so such replies
                // go to fail.
                if (object.optBoolean("Success")) {
                    success.run();
                } else {
                    // optString gives "" when Message is missing.
                    fail.accept(object.optString("Message"));
                }
            }

            @Override
            public void onReqFailed(String errorMsg, int code) {
                fail.accept(errorMsg);
            }
        };
    }

    /** A reply that is no JSON object reads as a failure with the reply as its message. */
    static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            // For example, a plain-text reply "busy" becomes {Success:false, Message:"busy"},
            // which reply hands to fail.
            return json("Success", false, "Message", data);
        }
    }
}
