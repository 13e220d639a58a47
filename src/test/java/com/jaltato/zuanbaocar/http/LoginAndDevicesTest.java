/*
 * Drives DeviceHttpClient login and device search through FakeServer for one registered account.
 * It also feeds LoginCallback and SearchDeviceCallback raw JSON strings to reach replies the
 * server never sends. addAccount numbers accounts 1000 + size + 1, so a server holding only this
 * account gives it id 1001, the value the tests expect. Both listeners add to the shared heard
 * list, and next() waits for and removes the oldest entry, so each call to next() consumes exactly
 * one outcome, in order.
 */
package com.jaltato.zuanbaocar.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.bean.DeviceInfo;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;
import com.jaltato.zuanbaocar.stub.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** LoginCallback, SearchDeviceCallback and ReloginListener against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndDevicesTest {
    private FakeServer server;
    private PhoneApplication app;
    private DeviceHttpClient client;
    /**
     * Gets "ok" for a login success, "devices:" plus the bind numbers for a search success, and
     * the message for any failure.
     */
    private final List<String> heard = new ArrayList<>();

    private final HttpResultListener.HttpLoginListener login = new HttpResultListener.HttpLoginListener() {
        public void success() { heard.add("ok"); }
        public void fail(String message) { heard.add(message); }
    };
    private final HttpResultListener.HttpSearchDeviceListener search = new HttpResultListener.HttpSearchDeviceListener() {
        public void success(List<DeviceInfo> infos) {
            StringBuilder ids = new StringBuilder("devices:");
            for (DeviceInfo info : infos) ids.append(info.getBindNumber()).append(' ');
            // trim drops the trailing space, so an empty device list gives exactly "devices:".
            heard.add(ids.toString().trim());
        }
        public void fail(String message) { heard.add(message); }
    };

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        client = DeviceHttpClient.getInstance(app);
        server.addAccount("13800000000", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String next() throws Exception {
        TestEnv.await(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    private List<HashMap<String, String>> rows() {
        // Returns the local user_message rows of the test account; the tests read them by
        // position.
        return DatabaseManager.getInstance(app).query("user_message", "user_name", "13800000000", "_id", null);
    }

    @Test
    public void loginStoresTokenAndIdAndWrongPasswordRetriesAsPhoneLogin() throws Exception {
        client.loginWithPassword("13800000000", "pw", 1, login);
        assertEquals("ok", next());
        // The Id that the server returned at login is expected under a preference key built from
        // "fxft_login_" and the user name.
        assertEquals(1001, app.spUtils.getInt("fxft_login_13800000000", 0));
        assertTrue(app.userInfo.token.length() > 0);
        assertTrue(app.userInfo.lastLoginTime > 0);

        // The server answers a wrong password with "密码错误" and Code 2. The listener is expected to
        // hear that message, and the login type reads 9 afterwards.
        client.loginWithPassword("13800000000", "bad", 1, login);
        assertEquals("密码错误", next());
        assertEquals(9, app.getLoginType());

        // Input that is not JSON must still produce some non-empty failure message. A Success
        // reply without a Result is expected to fail with its Message, "无结果".
        new LoginCallback(client, "x", login, "p").onReqSuccess("not json");
        assertTrue(next().length() > 0);
        new LoginCallback(client, "x", login, "p").onReqSuccess("{\"Success\":true,\"Message\":\"无结果\"}");
        assertEquals("无结果", next());
    }

    @Test
    public void searchMirrorsDevicesAndMarksTheAutoLoginCar() throws Exception {
        server.addDevice("13800000000", "860000000001", "中控盒子", "IMEI1", "1");
        server.addDevice("13800000000", "860000000002", "车", "IMEI2", "1");
        client.loginWithPassword("13800000000", "pw", 9, login);
        assertEquals("ok", next());
        // These fields are set after login to name 860000000001 as the current car with autoLogin
        // on. The search is then expected to set state 20, copy that car's IMEI into terminal, and
        // mirror both devices as two rows, with state "20" on the first.
        app.userInfo.userName = "13800000000";
        app.userInfo.autoLogin = true;
        app.userInfo.terminalId = "860000000001";
        client.searchDevices(1001, 0, search);
        assertEquals("devices:860000000001 860000000002", next());
        assertEquals(20, app.userInfo.state);
        assertEquals("IMEI1", app.userInfo.terminal);
        List<HashMap<String, String>> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("IMEI2", rows.get(1).get("device_imei"));
        assertEquals("20", rows.get(0).get("state"));

        // A Result entry that lacks TerminalType is expected to fail with a message naming that
        // field.
        new SearchDeviceCallback(client, search, 0).onReqSuccess(
                "{\"Success\":true,\"Result\":[{\"TerminalId\":\"1\",\"TerminalName\":\"a\"}]}");
        assertTrue(next().contains("TerminalType"));
    }

    @Test
    public void emptyListRestoresTheDefaultCar() throws Exception {
        // Seeds a single local row, and an empty Result then follows. The expected outcome is
        // state back to 0 and one row left, with _id 1 and nickname "我的爱车".
        DatabaseManager.getInstance(app).saveDevice("13800000000", "0", "860000000009", null, null, "I", false, 0, 0);
        app.userInfo.userName = "13800000000";
        app.userInfo.state = 20;
        new SearchDeviceCallback(client, search, 0).onReqSuccess("{\"Success\":true,\"Code\":0,\"Result\":[]}");
        assertEquals("devices:", next());
        assertEquals(0, app.userInfo.state);
        List<HashMap<String, String>> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0).get("_id"));
        assertEquals("我的爱车", rows.get(0).get("device_nike"));
    }

    @Test
    public void expiredTokenRelogsInThroughReloginListener() throws Exception {
        client.loginWithPassword("13800000000", "pw", 1, login);
        assertEquals("ok", next());
        // Once tokens are cleared, the next search is answered with Code 5, "登录已过期". With
        // autoLogin and the right password, the client is expected to log in again and report
        // "再试一次". The second search then succeeds with the new token and lists no devices.
        server.expireTokens();
        app.userInfo.userName = "13800000000";
        app.userInfo.password = "pw";
        app.userInfo.autoLogin = true;
        client.searchDevices(1001, 0, search);
        assertEquals("再试一次", next());
        client.searchDevices(1001, 0, search);
        assertEquals("devices:", next());

        server.expireTokens();
        // With a password that the server rejects, the repeat login fails and the listener gets
        // "用户错误，请退出登录重新登录".
        app.userInfo.password = "changed";
        client.searchDevices(1001, 0, search);
        assertEquals("用户错误，请退出登录重新登录", next());

        // With no stored password, a Code 5 reply is expected to pass its Message straight to the
        // listener.
        app.userInfo.password = null;
        new SearchDeviceCallback(client, search, 0).onReqSuccess("{\"Code\":5,\"Message\":\"登录已过期\"}");
        assertEquals("登录已过期", next());
    }
}
