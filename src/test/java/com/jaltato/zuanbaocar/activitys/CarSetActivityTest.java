/*
 * Drives CarSetActivity under Robolectric against a FakeServer and a connected FakeVehicle. The
 * tests check which rows the screen shows for the vehicle's feature and capability bytes. They
 * also check that switches, input dialogs, popup choices and setting cards write their values to
 * the vehicle. setUp points the app at the server, configures the vehicle, connects and waits
 * until the link is up and a model is known, all before any screen opens. Each test builds the
 * activity with open() and idles the main looper after taps so posted work runs before its
 * assertions. tearDown stops the server.
 */
package com.jaltato.zuanbaocar.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.widget.PopupMenu;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.stub.FakeServer;
import com.jaltato.zuanbaocar.stub.FakeVehicle;
import com.jaltato.zuanbaocar.views.CarSetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The vehicle settings screen against the vehicle and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CarSetActivityTest {
    /**
     * The same MAC is given to the vehicle, recorded as the user's bound device and passed to
     * connectDevice.
     */
    static final String MAC = "C0:FF:EE:00:00:01";
    FakeServer server;
    PhoneApplication app;
    FakeVehicle box;
    CarSetActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        // Sixteen feature bytes, zero except the four set below; with the capability bytes they
        // decide which rows the first test expects visible or gone.
        byte[] features = new byte[16];
        features[10] = 0x01;
        features[11] = 0x24;
        features[13] = 0x10;
        features[14] = 0x02;
        // Each FakeVehicle setter returns the vehicle, so one chain sets what it reports. The
        // model reappears as the version text and as the firmware lookup key, and the serial is
        // what the server activates for dealer settings.
        box = new FakeVehicle(app, MAC).setFeatures(features).setCapabilities(new byte[]{0, 0, 1})
                .setDeviceType(2).setCarType(0).setModel("B2-001").setSerial("SN00123456")
                .setHidName("ZB HID").setCarBtName("ZB 车机");
        app.userInfo.btMac = MAC;
        app.bleCTools.connectDevice(MAC);
        // Waits for both the link and a non-empty GetDevices, so the vehicle's model has reached
        // the app before any screen reads it.
        TestEnv.await(() -> app.bleCTools.isConnected() && !app.GetDevices().isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume; the extra idle runs whatever the activity posted
     * during them. The screen is kept in a field for visibility() and startedScreen().
     */
    CarSetActivity open() {
        screen = Robolectric.buildActivity(CarSetActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * The decor view of the newest dialog, so lookups search its whole window.
     */
    View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Both steps look up the newest dialog afresh: type into its first EditText, then tap the view
     * showing the button label.
     */
    void confirmInput(String text, String button) {
        TestEnv.first(dialogView(), EditText.class).setText(text);
        TestEnv.click(dialogView(), button);
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees one newer start. The short
     * class name is package-relative, such as .activitys.EcuSetActivity; null means nothing
     * started.
     */
    String startedScreen() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void opensWithLoadingDialogAndShowsWhatTheVehicleSupports() {
        open();
        // The first dialog shown is a LoadingDialog2, and by the end of open() it is no longer
        // showing.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof com.jaltato.zuanbaocar.views.LoadingDialog2);
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(((Switch) screen.findViewById(R.id.switch_bt_voice_lock)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.switch_bt_tone)).isChecked());
        assertEquals(View.VISIBLE, visibility(R.id.set_card_carKeyStarType));
        assertEquals(View.GONE, visibility(R.id.set_carnaviSwitch));
        assertEquals(View.GONE, visibility(R.id.set_cardaymodeSwitch));
        assertEquals(View.VISIBLE, visibility(R.id.set_card_btcall));
        assertEquals(View.VISIBLE, visibility(R.id.jxs_mode));
        assertEquals(View.VISIBLE, visibility(R.id.set_card_trunSwitch));
        assertEquals(View.GONE, visibility(R.id.set_card_autolock));
        assertEquals(View.VISIBLE, visibility(R.id.bt_set_item_img));
        assertEquals(View.VISIBLE, visibility(R.id.set_card_password));
        assertEquals(View.VISIBLE, visibility(R.id.lin_auto_flame));
        assertEquals("B2-001", ((android.widget.TextView) screen.findViewById(R.id.txt_ota_version)).getText().toString());

        // The new capabilities are sent back through a query and idled in before a second screen
        // opens. That screen must then hide every row listed below.
        box.setCapabilities(new byte[]{1, 0, 0});
        app.bleCTools.sendQuery(1, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        open();
        for (int id : new int[]{R.id.set_card_yingxiao, R.id.set_card_warnType, R.id.contor_mode,
                R.id.set_card_password, R.id.lin_auto_lock, R.id.rela_updown_hini, R.id.lin_btota, R.id.bt_set_item_img}) {
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void switchesAndBatteryLockSendTheirSettings() {
        open();
        // Each view is clicked once from its state at open; afterwards the vehicle holds 1 for all
        // five settings.
        for (int id : new int[]{R.id.switch_auto_flame, R.id.switch_bt_voice_lock, R.id.switch_bt_auto_lock,
                R.id.switch_bt_tone, R.id.imag_betery_lock}) {
            screen.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, box.getAutoFlame());
        assertEquals(1, box.getVoiceLock());
        assertEquals(1, box.getAutoLock());
        assertEquals(1, box.getTone());
        assertEquals(1, box.getBatteryLock());
        assertTrue(((Switch) screen.findViewById(R.id.switch_bt_tone)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.switch_bt_voice_lock)).isChecked());
    }

    @Test
    public void passwordIsCheckedSentAndAcked() {
        open();
        screen.findViewById(R.id.set_card_password).performClick();
        // Each pair is an input and the start of the toast that refuses it; the password row was
        // clicked once, and each confirm reuses the newest dialog.
        String[][] refused = {{"", "密码不能为空"}, {"12", "密码只支持3位数"}, {"000", "密码太过于简单"}, {"1a2", "设置格式出错"}};
        for (String[] r : refused) {
            confirmInput(r[0], "确定");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(r[1]));
        }
        // A valid three-digit code reaches the vehicle as the integer 123, with a success toast.
        confirmInput("123", "确定");
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(123, box.getPassword());

        // With acks off, the vehicle still stores 456, but the newest dialog stays showing until
        // looper time passes. Only then does the screen toast failure and close it.
        box.setAcks(false);
        screen.findViewById(R.id.set_card_password).performClick();
        confirmInput("456", "确定");
        assertEquals(456, box.getPassword());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // idleFor advances the looper clock by 5 s, enough for the waiting screen to give up on
        // the ack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("设置失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unlockDistanceNeedsTheLinkAndSendsFarMidNear() throws Exception {
        open();
        screen.findViewById(R.id.lin_lock_distance).performClick();
        // distancePopup is private, so reflection fetches the PopupMenu that the click built.
        // performIdentifierAction fires an item as if tapped.
        java.lang.reflect.Field field = CarSetActivity.class.getDeclaredField("distancePopup");
        field.setAccessible(true);
        PopupMenu menu = (PopupMenu) field.get(screen);
        // Each pair is a menu item id and the value the vehicle then holds: far 2, near 0, mid 1.
        // In this order every step changes the stored value.
        int[][] choices = {{R.id.menu_far, 2}, {R.id.menu_near, 0}, {R.id.menu_mid, 1}};
        for (int[] c : choices) {
            menu.getMenu().performIdentifierAction(c[0], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], box.getDistance());
        }
        // Once the link is down, the same click gives the not-connected toast.
        app.bleCTools.disconnect(true);
        screen.findViewById(R.id.lin_lock_distance).performClick();
        assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dealerSettingsNeedActivationAndThePassword() throws Exception {
        open();
        screen.findViewById(R.id.jxs_mode).performClick();
        // The server answers asynchronously, so the test waits for the AlertDialog. Before
        // activation, that dialog shows the unauthorised text.
        TestEnv.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(TestEnv.find(dialogView(), "设备未授权") != null);

        // After the vehicle's serial is activated, the click brings up the code DialogView. A
        // wrong code toasts an error; 123456 starts JinXiaoShangSetActivity.
        server.activate("SN00123456");
        screen.findViewById(R.id.jxs_mode).performClick();
        TestEnv.await(() -> ShadowDialog.getLatestDialog() instanceof com.jaltato.zuanbaocar.views.DialogView);
        confirmInput("654321", "确定");
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.jxs_mode).performClick();
        TestEnv.await(() -> ShadowDialog.getLatestDialog().isShowing());
        confirmInput("123456", "确定");
        assertEquals(".activitys.JinXiaoShangSetActivity", startedScreen());
    }

    @Test
    public void connectModeOpensBindDialogsThatFollowTheVehicle() {
        open();
        // The connect-mode row opens a radio dialog. Picking HID opens a CustomBindDialog kept as
        // hid. Its next step sets the vehicle's HID bind mode to 1 and leaves the dialog in state
        // 3.
        screen.findViewById(R.id.bt_set_item_img).performClick();
        ((RadioButton) dialogView().findViewById(R.id.car_set_radiobtn_hid)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hid = ShadowDialog.getLatestDialog();
        assertTrue(TestEnv.find(dialogView(), "HID感应连接") != null);
        TestEnv.click(dialogView(), "下一步");
        assertEquals(1, box.getHidBindMode());
        assertEquals(3, ((com.jaltato.zuanbaocar.views.CustomBindDialog) hid).getState());

        // Picking SPP opens the audio-sensing bind dialog; its next step sets audio bind mode 0
        // and turns sensing on.
        screen.findViewById(R.id.bt_set_item_img).performClick();
        ((RadioButton) dialogView().findViewById(R.id.car_set_radiobtn_spp)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestEnv.find(dialogView(), "音频感应") != null);
        TestEnv.click(dialogView(), "下一步");
        assertEquals(0, box.getAudioBindMode());
        assertTrue(box.isAudioSensing());

        // The HID dialog is closed by now; a long press on text_jiange shows that same instance
        // again.
        assertFalse(hid.isShowing());
        screen.findViewById(R.id.text_jiange).performLongClick();
        assertTrue(hid.isShowing());
    }

    @Test
    public void rowsOpenTheirScreensAndBackFinishes() {
        // Each click starts one screen, and startedScreen consumes it, so each assertion sees only
        // the click just before it.
        open();
        screen.findViewById(R.id.lamp_set).performClick();
        assertEquals(".activitys.LampMainActivity", startedScreen());
        screen.findViewById(R.id.contor_mode).performClick();
        assertEquals(".activitys.EcuSetActivity", startedScreen());
        screen.findViewById(R.id.lin_btpower).performClick();
        assertEquals(".activitys.BtSetActivity", startedScreen());
        screen.findViewById(R.id.black_title_bar_goback).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Marks the card's first CompoundButton pressed before clicking, so isPressed() is true while
     * the click's listeners run.
     */
    static void tap(CarSetView card) {
        CompoundButton button = TestEnv.first(card, CompoundButton.class);
        button.setPressed(true);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsCardsChangeTheAppAndTheVehicle() {
        open();
        // The warnType card changes both the app's sw2 and the vehicle's item 2 to 1.
        tap(screen.findViewById(R.id.set_card_warnType));
        assertEquals(1, app.sw2);
        assertEquals(1, box.getValue(2));
        // The first yingxiao tap gives the vehicle sub-mode 3; after the second, the card's radio
        // group is visible.
        tap(screen.findViewById(R.id.set_card_yingxiao));
        assertEquals(3, box.getSubMode());
        tap(screen.findViewById(R.id.set_card_yingxiao));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.set_card_yingxiao).findViewById(R.id.car_set_radioGrop).getVisibility());
        tap(screen.findViewById(R.id.set_card_trunSwitch));
        assertEquals(1, box.getValue(62));
        // app.mode is set to 1 before the key-start card is tapped; the vehicle's item 6 then
        // reads 0.
        app.mode = 1;
        tap(screen.findViewById(R.id.set_card_carKeyStarType));
        assertEquals(0, box.getValue(6));

        // TCS and horn write shared config bytes. After one tap each, cfgB[6] is 0x80 in both app
        // and vehicle, and cfgA[0] has bit 0x10. A second TCS tap clears 0x80 in cfgB[6] but
        // leaves 0x10 in cfgA[0].
        CarSetView tcs = card(CarSetView.ItemType.TCSMODE);
        CarSetView horn = card(CarSetView.ItemType.ECU_STARSW_HW);
        tap(tcs);
        tap(horn);
        assertEquals((byte) 0x80, app.bleCTools.cfgB[6]);
        assertEquals((byte) 0x80, box.getCfgB()[6]);
        assertEquals(0x10, box.getCfgA()[0] & 0x10);
        tap(tcs);
        assertEquals(0, box.getCfgB()[6] & 0x80);
        assertEquals(0x10, box.getCfgA()[0] & 0x10);
    }

    /**
     * Builds a standalone CarSetView whose currentType attribute is the item type's numeric value,
     * so any card type can be tapped without finding it in the screen.
     */
    CarSetView card(CarSetView.ItemType type) {
        return new CarSetView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.currentType, String.valueOf(type.getValue())).build());
    }

    @Test
    public void firmwareUpdateChecksDownloadsFlashesAndReconnects() throws Exception {
        open();
        // The first click shows the storage permission dialog. Once the permission is granted, the
        // click is refused while the user has no bound device.
        screen.findViewById(R.id.lin_btota).performClick();
        assertTrue(TestEnv.find(dialogView(), "储存权限") != null);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.lin_btota).performClick();
        assertEquals("请先检查蓝牙连接或者设备是否绑定成功", ShadowToast.getTextOfLatestToast());

        // With a device recorded and no firmware on the server, the check ends in the no-update
        // toast.
        app.userInfo.hasDevice = true;
        screen.findViewById(R.id.lin_btota).performClick();
        TestEnv.await(() -> "无需更新".equals(ShadowToast.getTextOfLatestToast()));

        // The server has V1.0.12 for model B2-001, newer than the stored V1.0.9, so an upgrade
        // prompt appears. Confirming downloads the 3000-byte image to Update/V1.0.12 beside the
        // external cache directory and flashes it. The wait lasts until the done toast shows and
        // the file is gone.
        server.addFirmware("B2-001", "V1.0.12", new byte[3000]);
        app.spUtils.putString("sp_t_version", "V1.0.9");
        screen.findViewById(R.id.lin_btota).performClick();
        TestEnv.await(() -> TestEnv.find(dialogView(), "检测到新版本，确认升级") != null);
        TestEnv.click(dialogView(), "确认");
        java.io.File file = new java.io.File(app.getExternalCacheDir().getParent() + "/Update/V1.0.12");
        TestEnv.await(() -> "更新完成".equals(ShadowToast.getTextOfLatestToast()) && !file.exists());
        // After the update the test drops the link and advances 3 s. The app then reconnects
        // without being asked.
        app.bleCTools.disconnect(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestEnv.await(() -> app.bleCTools.isConnected());

        // An empty V1.0.13 image lets the upgrade be confirmed but ends with the retry button
        // showing.
        server.addFirmware("B2-001", "V1.0.13", new byte[0]);
        screen.findViewById(R.id.lin_btota).performClick();
        TestEnv.await(() -> TestEnv.find(dialogView(), "确认") != null);
        TestEnv.click(dialogView(), "确认");
        TestEnv.await(() -> TestEnv.find(dialogView(), "重新升级") != null);
    }
}
