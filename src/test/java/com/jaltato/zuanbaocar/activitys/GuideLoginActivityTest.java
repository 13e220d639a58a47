/*
 * Exercises GuideLoginActivity under Robolectric with a FakeServer. It covers the privacy dialog
 * that stays up until the user agrees, and one-tap login that reads the phone's number after a
 * permission request. It also covers a refused login and the buttons that open the register and
 * login screens. setUp starts a server for each test and tearDown stops it. Tests that bypass the
 * privacy dialog first store its preference flag as 1.
 */
package com.jaltato.zuanbaocar.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.stub.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideLoginActivityTest {
    private static final String PHONE = "13800000000";
    private FakeServer server;
    private PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GuideLoginActivity launch() {
        return Robolectric.buildActivity(GuideLoginActivity.class).setup().get();
    }

    /**
     * Declining keeps the dialog up with a toast. The policy link starts WebViewActivity with a
     * web_url extra, and agreeing closes the dialog. A second launch must not show a new privacy
     * dialog, so the newest one is the old instance or hidden.
     */
    @Test
    public void privacyDialogShowsUntilAgreed() {
        GuideLoginActivity activity = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        TestEnv.click(privacy.getWindow().getDecorView(), "不同意");
        assertEquals("必须同意才能开始服务", ShadowToast.getTextOfLatestToast());
        assertTrue(privacy.isShowing());
        TestEnv.click(privacy.getWindow().getDecorView(), "请阅读<隐私政策>");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://gps.service.example:8099/userfile.html", web.getStringExtra("web_url"));
        TestEnv.click(privacy.getWindow().getDecorView(), "同意");
        assertFalse(privacy.isShowing());

        launch();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == privacy || !latest.isShowing());
    }

    @Test
    public void oneTapLoginAsksForThePhoneThenLogsIn() throws Exception {
        // Presetting this preference to 1 lets launch() go straight to the login buttons, without
        // the privacy dialog.
        app.spUtils.putInt("sp_user_firast_protatol", 1);
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The account's second field is the phone number followed by ANDROID_ID, or the bare
        // number when that is null, matching what the app derives on this device.
        server.addAccount(PHONE, PHONE + (androidId == null ? "" : androidId));
        server.addDevice(PHONE, "860000000001", "中控盒子", "IMEI1", "1");
        GuideLoginActivity activity = launch();

        // Without READ_PHONE_STATE the button opens a permissions dialog. Its clickable row is the
        // parent of the device-info label, and tapping it requests the permission with code 34.
        activity.findViewById(R.id.myphone_register_btn).performClick();
        Dialog permissions = ShadowDialog.getLatestDialog();
        assertTrue(permissions.isShowing());
        ((View) TestEnv.find(permissions.getWindow().getDecorView(), "获取设备信息").getParent()).performClick();
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A seven-digit number gets past the permission step but fails the phone format check with
        // a toast.
        shadowOf(telephony).setLine1Number("1380000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not call back after a grant, so the test delivers the result by hand.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.findViewById(R.id.myphone_register_btn).performClick();
        assertEquals("手机号格式不对", ShadowToast.getTextOfLatestToast());

        shadowOf(telephony).setLine1Number(PHONE);
        // With a valid number the login runs asynchronously. On success it starts MainActivity and
        // finishes this activity. It fills the user id, token and device number, and writes one
        // login_history row and a user_message row with the device IMEI.
        activity.findViewById(R.id.myphone_register_btn).performClick();
        TestEnv.await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1001", app.getUserId());
        assertNotNull(app.userInfo.token);
        assertEquals("860000000001", app.userInfo.deviceNumber);
        DatabaseManager db = DatabaseManager.getInstance(app);
        assertEquals(1, db.query("login_history", "user_name", PHONE, null, null).size());
        assertEquals("IMEI1", db.query("user_message", "user_name", PHONE, null, null).get(0).get("device_imei"));
    }

    @Test
    public void refusedLoginToastsTheServersMessage() throws Exception {
        app.spUtils.putInt("sp_user_firast_protatol", 1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // No account is registered, so the server's refusal text appears as a toast and the
        // activity stays open.
        GuideLoginActivity activity = launch();
        activity.findViewById(R.id.myphone_register_btn).performClick();
        TestEnv.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginAndRegisterButtonsOpenTheirScreens() {
        // Each button starts its own screen; after the login button the activity is finishing.
        GuideLoginActivity activity = launch();
        activity.findViewById(R.id.register_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.guide_login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
