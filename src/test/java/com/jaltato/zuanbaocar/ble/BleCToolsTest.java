/*
 * Tests BleCTools against FakeVehicle instances linked through the application. On connect, the
 * tool queries the vehicle and fills the app's model, features, names and serial. Setting commands
 * round-trip to the vehicle and back into the tool's state, and a frame with a broken checksum is
 * dropped. disconnect either moves the link to targetMac or leaves it down. setUp registers one
 * listener that records states, clones frames and counts header messages; tests compare those
 * before and after acting.
 */
package com.jaltato.zuanbaocar.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.stub.FakeVehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleCToolsTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String MAC2 = "C0:FF:EE:00:00:02";

    private PhoneApplication app;
    private BleCTools ble;
    private final List<Integer> states = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Counts onBleHealderMsg calls; the first test expects one per setting call.
     */
    private int headerMsgs;

    @Before
    public void setUp() {
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        ble = app.bleCTools;
        ble.addBleListener(new BleCTools.BleLissenner() {
            public void onBleCommonMsg(int what) { }
            public void onBleState(int state, int code) { states.add(state); }
            public void onBleMsg(int what, String msg) { }
            // Cloned so the stored copy stays as received, and the test can corrupt one and replay
            // it.
            public void getdate(byte[] bytes, int code) { frames.add(bytes.clone()); }
            public void onBleHealderMsg() { headerMsgs++; }
        }, "test");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FakeVehicle connectedBox() {
        byte[] features = new byte[16];
        // 0x20 sets only bit 5 of byte 11, read back as getFeatureBit(11, 5) == 1 and
        // getFeatureBit(11, 4) == 0.
        features[11] = 0x20;
        FakeVehicle box = new FakeVehicle(app, MAC).setFeatures(features)
                .setCapabilities(new byte[]{1, 3, 1}).setDeviceType(2).setCarType(3)
                .setModel("ZB-200").setHidName("ZB HID").setCarBtName("ZB 车机").setSerial("SN0001");
        // The vehicle exists before connectDevice is called with its MAC; the idle lets the link
        // and the initial queries complete.
        ble.connectDevice(MAC);
        idle();
        return box;
    }

    @Test
    public void connectQueriesTheBoxAndSettingsRoundTrip() {
        FakeVehicle box = connectedBox();
        assertTrue(ble.isConnected());
        assertTrue(box.isLinked());
        assertEquals(MAC, ble.device.getAddress());
        // The link asks for the state and the INFO on its own.
        assertEquals(3, ble.mCarType);
        assertEquals(1, app.getFeatureBit(11, 5));
        assertEquals(0, app.getFeatureBit(11, 4));
        assertTrue(app.isReducedMode());
        assertEquals(3, app.getSupportedCardVersion());
        assertEquals(2, app.getDeviceType());
        assertEquals("ZB-200", app.GetDevices());
        assertEquals("ZB HID", app.getHidName());
        assertEquals("ZB 车机", app.getCarBtName());
        assertEquals("SN0001", app.userInfo.btSn);

        // Thirteen calls follow, each giving one header message: five sendSetting, four send or
        // sendFull, and one each of sendCommand, setState, setMode and syncTime.
        int before = headerMsgs;
        ble.sendSetting(4);
        ble.sendSetting(12);
        ble.sendSetting(10);
        ble.sendSetting(7);
        ble.sendSetting(1);
        ble.send(2, 1);
        ble.send(20, 1);
        ble.sendFull(11, 1, 0, 0, 0, 0);
        ble.send(62, 1);
        ble.sendCommand(40, 1);
        // flag is cleared before setState and is expected to stay 0 afterwards.
        ble.flag = 0;
        ble.setState(4);
        // subMode is set on the app before setMode(0) and still reads 3 afterwards.
        app.subMode = 3;
        ble.setMode(0);
        ble.syncTime();
        idle();
        assertEquals(before + 13, headerMsgs);
        assertEquals(0, box.getAutoFlame());
        assertEquals(1, box.getVoiceLock());
        assertEquals(1, box.getAutoLock());
        assertEquals(1, box.getTone());
        assertEquals(1, box.getDistance());
        assertEquals(4, box.getState());
        assertNotNull(box.getTime());
        assertEquals(0, ble.autoFlameState);
        assertEquals(1, ble.voiceLockState);
        assertEquals(1, ble.autoLockState);
        assertEquals(1, ble.toneState);
        assertEquals(1, app.sw2);
        assertEquals(1, app.appState);
        assertEquals(1, app.hidBindMode);
        assertEquals(3, app.subMode);
        assertEquals(0, ble.flag);
        // Bit 0x80 of cfgB[6] and 0x20 in cfgB[9] come from items switched on above.
        assertEquals((byte) 0x80, ble.cfgB[6]);
        assertEquals(0x20, ble.cfgB[9]);

        // Off clears only that item's bit; sendFull 11 uses 2 for off.
        ble.send(49, 1);
        ble.sendFull(11, 2, 0, 0, 0, 0);
        ble.sendCommand(41, 0);
        idle();
        // The tool's cfgB matches the vehicle's byte for byte.
        assertArrayEquals(box.getCfgB(), ble.cfgB);
        // 0x90 is the earlier 0x80 plus 0x10 from send(49, 1), so each item keeps its own bit in
        // byte 6.
        assertEquals((byte) 0x90, ble.cfgB[6]);
        assertEquals(0, ble.cfgB[9]);
        assertEquals(0, app.audioBindMode);

        // A frame with a broken checksum changes nothing and reaches no listener.
        byte[] bad = frames.get(frames.size() - 1);
        // Flipping one bit of the last received frame breaks its checksum. Frame count, header
        // count and autoFlameState must match their values before the replay.
        bad[3] ^= 1;
        int count = frames.size();
        before = headerMsgs;
        box.notifyRaw(bad);
        idle();
        assertEquals(count, frames.size());
        assertEquals(before, headerMsgs);
        assertEquals(0, ble.autoFlameState);
    }

    @Test
    public void disconnectMovesToTargetMacOrStaysDown() {
        FakeVehicle first = connectedBox();
        FakeVehicle second = new FakeVehicle(app, MAC2).setModel("ZB-300");
        // With targetMac set, disconnect(false) drops the first vehicle, links to the second and
        // reads its model.
        ble.targetMac = MAC2;
        ble.disconnect(false);
        idle();
        assertTrue(ble.isConnected());
        assertEquals(MAC2, ble.device.getAddress());
        assertFalse(first.isLinked());
        assertTrue(second.isLinked());
        assertEquals("ZB-300", ble.model);

        // With no target the link stays down, and the last state reported to listeners is 0.
        ble.targetMac = null;
        ble.disconnect(false);
        idle();
        assertFalse(ble.isConnected());
        assertFalse(second.isLinked());
        assertEquals(0, (int) states.get(states.size() - 1));
        // Commands without a link go nowhere.
        ble.setPassword(789);
        idle();
        // The second vehicle's password stays at 0 because setPassword had no link to travel over.
        assertEquals(0, second.getPassword());
    }
}
