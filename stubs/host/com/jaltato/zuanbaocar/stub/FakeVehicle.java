package com.jaltato.zuanbaocar.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltato.zuanbaocar.ble.BleCTools;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the vehicle's BLE box, which can't be had here. Under Robolectric's Bluetooth
 * shadows it sits at one MAC address and takes the app's GATT connection there: it offers the
 * box's service, decodes every frame the app writes with its own decoder, keeps the box's settings
 * and answers each change and query with a state frame (sendQuery(1, ...) with an INFO frame,
 * setPassword with ACK 12). Its facts (features, capabilities, type, model, names, serial) are
 * given by the test or run that sets it up. Replies travel through the main looper.
 */
public class FakeVehicle {
    private static final int HEAD = 0x5A;
    // send(key, 1/0) and sendFull(key, 1/other) items: {key, 0 = cfgA / 1 = cfgB, byte, mask}
    private static final int[][] SEND_BITS = {{20, 1, 6, 0x80}, {49, 1, 6, 0x10}, {58, 1, 9, 0x08},
            {48, 1, 6, 0x20}, {23, 1, 5, 0x04}, {22, 0, 0, 0x10}, {54, 0, 2, 0x10}};
    private static final int[][] FULL_BITS = {{10, 1, 5, 0x40}, {11, 1, 9, 0x20}, {13, 1, 5, 0x01},
            {15, 1, 6, 0x01}};

    private final String mac;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    private byte[] features = new byte[16];
    private byte[] capabilities = new byte[16];
    private int deviceType;
    private int carType = 1;
    private int ignition;
    private String model = "";
    private String hidName = "";
    private String carBtName = "";
    private String serial = "";
    private boolean acks = true;

    private int autoFlame, voiceLock, autoLock, tone, distance, batteryLock;
    private int mode, subMode, state, flag, sw1, hidBindMode, audioBindMode, password;
    private boolean audioSensing;
    private String time;
    private final byte[] cfgA = new byte[4];
    private final byte[] cfgB = new byte[10];
    /** The last value of each send(key, value): sw2 = 2, sw4 = 3, sw5 = 6, timeSync = 7, sw6 = 8, appState = 62... */
    private final Map<Integer, Integer> values = new HashMap<>();

    /** Puts the box at {@code mac}: the app's connectGatt to that address reaches it. */
    public FakeVehicle(Context context, String mac) {
        this.mac = mac;
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(m.getAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
    }

    public FakeVehicle setFeatures(byte[] f) { features = Arrays.copyOf(f, 16); return this; }
    public FakeVehicle setCapabilities(byte[] c) { capabilities = Arrays.copyOf(c, 16); return this; }
    public FakeVehicle setDeviceType(int t) { deviceType = t; return this; }
    public FakeVehicle setCarType(int t) { carType = t; return this; }
    public FakeVehicle setIgnition(int i) { ignition = i; return this; }
    public FakeVehicle setModel(String s) { model = s; return this; }
    public FakeVehicle setHidName(String s) { hidName = s; return this; }
    public FakeVehicle setCarBtName(String s) { carBtName = s; return this; }
    public FakeVehicle setSerial(String s) { serial = s; return this; }
    /** With acks off the box takes a password silently. */
    public FakeVehicle setAcks(boolean on) { acks = on; return this; }

    public boolean isLinked() { return gatt != null && shadowOf(gatt).isConnected() && notifying; }
    public int getAutoFlame() { return autoFlame; }
    public int getVoiceLock() { return voiceLock; }
    public int getAutoLock() { return autoLock; }
    public int getTone() { return tone; }
    public int getDistance() { return distance; }
    public int getBatteryLock() { return batteryLock; }
    public int getMode() { return mode; }
    public int getSubMode() { return subMode; }
    public int getState() { return state; }
    public int getFlag() { return flag; }
    public int getSw1() { return sw1; }
    public int getHidBindMode() { return hidBindMode; }
    public int getAudioBindMode() { return audioBindMode; }
    public int getPassword() { return password; }
    public boolean isAudioSensing() { return audioSensing; }
    /** The clock last set by the app, "yyyy-MM-dd HH:mm:ss", or null. */
    public String getTime() { return time; }
    public byte[] getCfgA() { return cfgA.clone(); }
    public byte[] getCfgB() { return cfgB.clone(); }
    /** The last value sent for {@code key} with send(key, value), 0 when never sent. */
    public int getValue(int key) { return value(key); }

    private void accept(BluetoothGatt g) {
        BluetoothGattService s = new BluetoothGattService(BleCTools.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(BleCTools.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(BleCTools.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(BleCTools.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(n);
        gatt = g;
        notify = n;
        notifying = false;
        app = sg.getGattCallback();
        sg.setGattCallback(new Link(app));
        air.post(() -> sg.notifyConnection(mac));
    }

    /** Sits between the app's callback and the shadow: the box sees the CCC and frame writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) { this.to = to; }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) { to.onMtuChanged(g, mtu, status); }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { to.onServicesDiscovered(g, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt) notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g == gatt) receive(c.getValue());
            to.onCharacteristicWrite(g, c, status);
        }
    }

    /** Decodes one frame of the app; one with a wrong head, length or checksum is dropped. */
    private void receive(byte[] f) {
        if (f == null || f.length < 4 || (f[0] & 0xFF) != HEAD || f[2] != f.length - 4) return;
        int x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        if ((byte) x != f[f.length - 1]) return;
        int[] p = new int[f.length - 4];
        for (int i = 0; i < p.length; i++) p[i] = f[i + 3] & 0xFF;
        switch (f[1]) {
            case 0x01: setting(p[0]); break;
            case 0x02: if (p[0] == 1) { sendInfo(); return; } break;
            case 0x03: break;
            case 0x04:
                if (p[0] == 40) hidBindMode = p[1];
                else if (p[0] == 41) audioBindMode = p[1];
                break;
            case 0x05:
                values.put(p[0], p[1]);
                bits(SEND_BITS, p[0], p[1] == 1);
                break;
            case 0x06: bits(FULL_BITS, p[0], p[1] == 1); break;
            case 0x07:
                mode = p[0];
                subMode = p[1];
                state = p[2];
                flag = p[3];
                sw1 = p[4];
                break;
            case 0x08:
                state = p[0];
                flag = p[1];
                break;
            case 0x09:
                time = String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + p[0], p[1], p[2], p[3], p[4], p[5]);
                break;
            case 0x0A:
                password = p[0] << 8 | p[1];
                if (acks) reply(0x83, new byte[]{12});
                return;
            case 0x0B: audioSensing = true; break;
            default: return;
        }
        sendState();
    }

    /** sendSetting: 0-2 unlock distance, 3/4 auto flame off/on (state 1/0), 7/8 tone, 9 battery lock, 10/11 auto lock, 12/13 voice lock off/on. */
    private void setting(int n) {
        if (n <= 2) distance = n;
        else if (n == 3 || n == 4) autoFlame = 4 - n;
        else if (n == 7 || n == 8) tone = 8 - n;
        else if (n == 9) batteryLock ^= 1;
        else if (n == 10 || n == 11) autoLock = 11 - n;
        else if (n == 12 || n == 13) voiceLock = 13 - n;
    }

    private void bits(int[][] table, int key, boolean on) {
        for (int[] b : table) {
            if (b[0] != key) continue;
            byte[] cfg = b[1] == 0 ? cfgA : cfgB;
            cfg[b[2]] = (byte) (on ? cfg[b[2]] | b[3] : cfg[b[2]] & ~b[3]);
        }
    }

    private int value(int key) {
        Integer v = values.get(key);
        return v == null ? 0 : v;
    }

    private void sendState() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int v : new int[]{autoFlame, voiceLock, autoLock, tone, ignition, carType, flag}) o.write(v);
        o.write(cfgA, 0, 4);
        o.write(cfgB, 0, 10);
        for (int v : new int[]{sw1, value(2), value(3), value(6), value(8), mode, subMode, value(62),
                hidBindMode, audioBindMode}) o.write(v);
        reply(0x81, o.toByteArray());
    }

    private void sendInfo() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(features, 0, 16);
        o.write(capabilities, 0, 16);
        o.write(deviceType);
        for (String s : new String[]{model, hidName, carBtName, serial}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            o.write(b.length);
            o.write(b, 0, b.length);
        }
        reply(0x82, o.toByteArray());
    }

    private void reply(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) HEAD;
        f[1] = (byte) type;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        notifyRaw(f);
    }

    /** Sends {@code frame} as it is to the app as a notification, through the main looper. */
    public void notifyRaw(byte[] frame) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback to = app;
        BluetoothGattCharacteristic c = notify;
        air.post(() -> {
            if (g == gatt && notifying && shadowOf(g).isConnected()) {
                c.setValue(frame);
                to.onCharacteristicChanged(g, c, frame);
            }
        });
    }
}
