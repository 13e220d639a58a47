/*
 * Runs a password login through DeviceHttpClient for a login page. On success the listener copies
 * the name, password and user id into app.userInfo before telling the page. On failure the
 * server's message is passed straight through.
 */
package com.jaltato.zuanbaocar.login;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.http.DeviceHttpClient;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;
import com.jaltato.zuanbaocar.interfaces.ILoginPagerCallback;

/**
 * Runs a password login for a login page and keeps the account in the session on success.
 */
public class LoginController {
    private final PhoneApplication app;
    private final ILoginPagerCallback callback;

    public LoginController(PhoneApplication app, ILoginPagerCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    public void loginPassword(final String userName, final String password, int type) {
        DeviceHttpClient.getInstance(app).loginWithPassword(userName, password, type, new HttpResultListener.HttpLoginListener() {
            @Override
            public void success() {
                // The session is filled before the page hears of success, so the page can read
                // app.userInfo at once.
                app.userInfo.userName = userName;
                app.userInfo.password = password;
                app.userInfo.userId = app.getUserId();
                callback.passwordLoginSuccess();
            }

            @Override
            public void fail(String message) {
                callback.passwordLoginFail(message);
            }
        });
    }
}
