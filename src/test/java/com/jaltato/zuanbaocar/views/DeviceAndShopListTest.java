/*
 * Starts MainActivity over a seeded database and two FakeVehicle objects, then uses its device
 * list and shop list popups. setUp saves three local devices for one account: 860000000001 with
 * MAC1, 860000000002 with MAC2, and 860000000003 with no MAC. The server lists only the first two.
 * setUp then waits until bleCTools reports a connection, so every test starts connected. The row
 * helpers ask the adapter for views directly instead of relying on what the ListView has laid out.
 */
package com.jaltato.zuanbaocar.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.activitys.BindingDeviceActivity;
import com.jaltato.zuanbaocar.activitys.CarSetActivity;
import com.jaltato.zuanbaocar.activitys.MainActivity;
import com.jaltato.zuanbaocar.bean.ShopInfo;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.http.DeviceHttpClient;
import com.jaltato.zuanbaocar.stub.FakeServer;
import com.jaltato.zuanbaocar.stub.FakeVehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** MainActivity with its device list (CarInfoWindow) and shop list (CarXHInfoWindow). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndShopListTest {
    private static final String U = "13800000000";
    private static final String MAC1 = "C0:FF:EE:00:00:01";
    private static final String MAC2 = "C0:FF:EE:00:00:02";
    private FakeServer server;
    private PhoneApplication app;
    private DatabaseManager db;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        db = DatabaseManager.getInstance(app);
        server.addAccount(U, "pw");
        server.addDevice(U, "860000000001", "中控盒子", "IMEI1", "1");
        server.addDevice(U, "860000000002", "中控盒子", "IMEI2", "1");
        db.saveDevice(U, "1001", "860000000001", "ICCID1", MAC1, "IMEI1", true, 2, 0);
        db.saveDevice(U, "1001", "860000000002", "ICCID2", MAC2, "IMEI2", false, 2, 0);
        // Gives 860000000002 the nickname "小蓝" and the version V1.0.12. The list shows that name,
        // and choosing the device copies the version into sp_t_version.
        db.updateDeviceBinding(U, null, null, null, null, null, false, 0, "860000000002", 10000, null, "V1.0.12", "小蓝", null, null, null);
        // A bare second user_message row for 860000000002 goes straight into the table, holding
        // only the user and the bind number. The list is still expected to show each device once.
        ContentValues copy = new ContentValues();
        copy.put("user_name", U);
        copy.put("bind_device_number", "860000000002");
        db.getWritableDatabase().insert("user_message", null, copy);
        db.saveDevice(U, "1001", "860000000003", null, null, "IMEI3", false, 0, 0);
        app.userInfo.userName = U;
        app.userInfo.userId = "1001";
        // userInfo names 860000000001 and MAC1 as the current device, which the list marks as
        // selected and which setUp waits to be connected.
        app.userInfo.bindNumber = "860000000001";
        app.userInfo.btMac = MAC1;
        new FakeVehicle(app, MAC1);
        new FakeVehicle(app, MAC2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.await(() -> app.bleCTools.isConnected());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView openDevices() {
        main.findViewById(R.id.main_devices).performClick();
        // The popup is taken as the latest popup window that Robolectric recorded for the
        // application and cast to CarInfoWindow.
        return ((CarInfoWindow) shadowOf(app).getLatestPopupWindow()).getContentView().findViewById(R.id.list_cars);
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a fresh row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.carinfo_name)).getText().toString();
    }

    @Test
    public void mainScreenOpensSettingsAndConnectsTheCurrentDevice() {
        assertEquals(MAC1, app.bleCTools.device.getAddress());
        main.findViewById(R.id.main_car_set).performClick();
        assertEquals(CarSetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListCollapsesNamesAndSwitchesTheCurrentDevice() throws Exception {
        ListView list = openDevices();
        // Four entries are expected: the three devices, with the duplicate row not counted, and a
        // last entry that starts adding a new device.
        assertEquals(4, list.getAdapter().getCount());
        // Without a nickname, a device shows "我的爱车" plus the last four digits of its terminal id,
        // so 860000000001 gives "我的爱车0001". The current device's row shows the select mark and
        // hides delete.
        assertEquals("我的爱车0001", name(list, 0));
        assertEquals("小蓝", name(list, 1));
        assertEquals("我的爱车0003", name(list, 2));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.carinfo_imag_selct).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.carinfo_imag_del).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.carinfo_imag_del).getVisibility());

        // Choosing position 1 makes 860000000002 current. Its bind number, MAC and firmware
        // version move into userInfo and sp_t_version, device_select flips between the first two
        // rows, and bleCTools targets MAC2 and connects to it.
        list.performItemClick(null, 1, 1);
        assertEquals("860000000002", app.userInfo.bindNumber);
        assertEquals(MAC2, app.userInfo.btMac);
        assertEquals("V1.0.12", app.spUtils.getString("sp_t_version", null));
        List<HashMap<String, String>> rows = db.query("user_message", "user_name", U, "_id", null);
        assertEquals("0", rows.get(0).get("device_select"));
        assertEquals("1", rows.get(1).get("device_select"));
        assertEquals(MAC2, app.bleCTools.targetMac);
        TestEnv.await(() -> app.bleCTools.isConnected() && MAC2.equals(app.bleCTools.device.getAddress()));

        list = openDevices();
        // Confirming "确定" on the last entry is expected to clear btMac and targetMac, set the
        // default nickname, set addingNewDevice and start BindingDeviceActivity.
        list.performItemClick(null, 3, 3);
        TestEnv.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(app.addingNewDevice);
        assertNull(app.userInfo.btMac);
        assertEquals("我的爱车", app.userInfo.nickname);
        assertNull(app.bleCTools.targetMac);
        assertEquals(BindingDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteUnbindsOnTheServerOrOnlyLocally() throws Exception {
        // Logs in with a null listener only to get a token, which the unbind request then needs.
        DeviceHttpClient.getInstance(app).loginWithPassword(U, "pw", 1, null);
        TestEnv.await(() -> app.userInfo.token != null);
        ListView list = openDevices();
        app.spUtils.putString("sp_server_url", "http://127.0.0.1:9/");
        row(list, 1).findViewById(R.id.carinfo_imag_del).performClick();
        TestEnv.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("访问失败", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getCount());

        app.spUtils.putString("sp_server_url", server.url());
        // With the real URL back, deleting 860000000002 unbinds it on the server and removes both
        // of its local rows, including the raw duplicate. The list shrinks to three.
        row(list, 1).findViewById(R.id.carinfo_imag_del).performClick();
        TestEnv.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("删除设备成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("860000000001"), server.deviceIds(U));
        assertEquals(0, db.query("user_message", "bind_device_number", "860000000002", null, null).size());
        // Position 2 is now the last entry. Reusing position 1's view, whose delete icon is
        // visible, checks that the adapter hides the icon again rather than keeping the old state.
        View recycled = row(list, 1);
        assertEquals(View.GONE, list.getAdapter().getView(2, recycled, list).findViewById(R.id.carinfo_imag_del).getVisibility());

        // The server never listed 860000000003. The test still expects it removed locally, leaving
        // two entries.
        row(list, 1).findViewById(R.id.carinfo_imag_del).performClick();
        TestEnv.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(0, db.query("user_message", "bind_device_number", "860000000003", null, null).size());
    }

    @Test
    public void shopListStoresTheChosenShop() {
        // The shop with a null image is expected to be left out, so the list holds one entry.
        app.shopInfos.add(new ShopInfo("车友汽修", "http://127.0.0.1:9/shop.png"));
        app.shopInfos.add(new ShopInfo("无图商家", null));
        main.findViewById(R.id.main_shops).performClick();
        CarXHInfoWindow window = (CarXHInfoWindow) shadowOf(app).getLatestPopupWindow();
        ListView list = window.getContentView().findViewById(R.id.list_cars);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("车友汽修", name(list, 0));
        // Choosing the shop stores its title in userInfo and in a preference keyed by the current
        // bind number. It also stores the image URL, relabels main_shops and closes the popup.
        list.performItemClick(null, 0, 0);
        assertEquals("车友汽修", app.userInfo.shopTitle);
        assertEquals("车友汽修", app.spUtils.getString("sp_shop_title_860000000001", null));
        assertEquals("http://127.0.0.1:9/shop.png", app.spUtils.getString("sp_shop_image_url", null));
        assertEquals("车友汽修", ((TextView) main.findViewById(R.id.main_shops)).getText().toString());
        assertFalse(window.isShowing());
    }
}
