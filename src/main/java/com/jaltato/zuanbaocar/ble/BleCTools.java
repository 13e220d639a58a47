/*
 * Runs one GATT link to the vehicle box and turns its notifications into cached fields and
 * listener calls. After connect, the callback asks for a larger MTU, finds the write and notify
 * characteristics and turns notifications on. Only when that descriptor write completes does ready
 * turn true and the state and INFO queries go out. Outgoing frames wait in a queue and leave one
 * at a time, each after the previous write completes. parse fills the fields here and
 * PhoneApplication's switch values; a dropped link clears the queue and, unless stopped,
 * reconnects to targetMac.
 */
package com.jaltato.zuanbaocar.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.log.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE GATT link to the vehicle's box. Every command and reply is one frame:
 * {@code HEAD, type, length, payload..., xor of all bytes before it}. Frames are written one at a
 * time on the write characteristic; the box answers with notifications on the notify one.
 */
public class BleCTools {
    /**
     * getdate receives every valid reply with its type as code. onBleHealderMsg follows a parsed
     * STATE or INFO reply. onBleCommonMsg gets an ACK's code byte. onBleState gets
     * BluetoothProfile states with the GATT status.
     */
    public interface BleLissenner {
        void onBleCommonMsg(int what);

        void onBleState(int state, int code);

        void onBleMsg(int what, String msg);

        void getdate(byte[] bytes, int code);

        void onBleHealderMsg();
    }

    public static final UUID SERVICE_UUID = UUID.fromString("5a420001-7a62-4361-7242-6c654c696e6b");
    public static final UUID WRITE_UUID = UUID.fromString("5a420002-7a62-4361-7242-6c654c696e6b");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a420003-7a62-4361-7242-6c654c696e6b");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it switches on notifications.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int HEAD = 0x5A;
    // Frame types, app -> box
    private static final int T_SETTING = 0x01, T_QUERY = 0x02, T_QUERY_STATE = 0x03, T_COMMAND = 0x04,
            T_SEND = 0x05, T_FULL = 0x06, T_MODE = 0x07, T_STATE = 0x08, T_TIME = 0x09,
            T_PASSWORD = 0x0A, T_AUDIO_SENSE = 0x0B;
    // Frame types, box -> app
    private static final int R_STATE = 0x81, R_INFO = 0x82, R_ACK = 0x83;
    /**
     * An ATT MTU of 247 leaves 244 bytes per notification, room for an INFO reply with its four
     * strings.
     */
    private static final int MTU = 247;
    private static final String TAG = "BleCTools";

    private final PhoneApplication app;
    public int autoFlameState;
    public int voiceLockState;
    public int autoLockState;
    public int toneState;
    public int ignitionState;
    public int mCarType;
    public int flag;
    public int state;
    public int keyValue;
    public BluetoothDevice device;
    public String targetMac;
    public boolean needChekDeveConnect;
    /**
     * Filled from a STATE reply: cfgA takes payload bytes 7..10 and cfgB payload bytes 11..20.
     */
    public byte[] cfgA = new byte[4];
    public byte[] cfgB = new byte[10];
    /**
     * The first 32 payload bytes of an INFO reply, read through PhoneApplication's getFeatureBit
     * and getDeviceCapability; all zero until then.
     */
    public byte[] features = new byte[16];
    public byte[] capabilities = new byte[16];
    public int deviceType;
    /**
     * Empty until an INFO reply arrives; linkDown does not reset these, so they keep the last
     * box's values after a drop.
     */
    public String model = "";
    public String hidName = "";
    public String carBtName = "";

    /**
     * Keyed by name, so a screen that registers again under its name replaces its old listener.
     * ConcurrentHashMap lets callback threads iterate while screens add or remove.
     */
    private final Map<String, BleLissenner> listeners = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, together with writing.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * Set on the GATT callback thread and read by isConnected from screens, hence volatile.
     */
    private volatile boolean ready;
    /**
     * True while one frame is in flight; cleared by onCharacteristicWrite, by a refused write or
     * by linkDown.
     */
    private boolean writing;

    public BleCTools(PhoneApplication app) {
        this.app = app;
    }

    /** True once services are discovered and the box's notifications are on. */
    public boolean isConnected() {
        return ready;
    }

    public void connectDevice(String mac) {
        if (TextUtils.isEmpty(mac)) return;
        BluetoothAdapter adapter = adapter();
        if (adapter != null) connect(adapter.getRemoteDevice(mac));
    }

    /** Connects to {@code d}; a call for the device already connected or connecting is ignored. */
    public void connect(BluetoothDevice d) {
        // The address check applies only while gatt is non-null. After a drop gatt is null, so the
        // same device connects again.
        if (d == null || (gatt != null && device != null && device.getAddress().equals(d.getAddress()))) return;
        // Drops any previous GATT first; its late callbacks then fail the g != gatt checks.
        closeLink();
        device = d;
        // autoConnect false asks for a direct connection; on API 23 and above, TRANSPORT_LE keeps
        // a dual-mode device on LE.
        gatt = Build.VERSION.SDK_INT >= 23 ? d.connectGatt(app, false, callback, BluetoothDevice.TRANSPORT_LE)
                : d.connectGatt(app, false, callback);
        notifyState(BluetoothProfile.STATE_CONNECTING, 0);
    }

    /** Closes the link; unless {@code stop}, then connects to targetMac when it is set. */
    public void disconnect(boolean stop) {
        // closeLink nulls gatt first, so a later callback from the old GATT fails its check and
        // linkDown here is the only one for this drop.
        closeLink();
        linkDown(stop, 0);
    }

    public void addBleListener(BleLissenner listener, String name) {
        // A null listener or name is ignored.
        if (listener != null && name != null) listeners.put(name, listener);
    }

    public void removeBleListener(BleLissenner listener, String name) {
        // The two-argument remove deletes only if the name still maps to this listener, so a newer
        // listener under that name stays.
        if (listener != null && name != null) listeners.remove(name, listener);
    }

    public void queryState() {
        write(T_QUERY_STATE);
    }

    /** sendQuery(1, ...) asks for the box's INFO (features, model, names, serial); others for its state. */
    public void sendQuery(int a, int b, int c, int d, int e, int f) {
        // Each of the six values is cut to its low byte by write.
        write(T_QUERY, a, b, c, d, e, f);
    }

    public void sendSetting(int setting) {
        write(T_SETTING, setting);
    }

    public void sendCommand(int command, int value) {
        write(T_COMMAND, command, value);
    }

    public void send(int key, int value) {
        write(T_SEND, key, value);
    }

    public void sendFull(int key, int a, int b, int c, int d, int e) {
        write(T_FULL, key, a, b, c, d, e);
    }

    /** Sends the mode with the app's subMode and sw1 and the current state and flag. */
    public void setMode(int mode) {
        // subMode and sw1 come from the last STATE reply, and state and flag from this object;
        // before any reply they are 0.
        write(T_MODE, mode, app.subMode, state, flag, app.sw1);
    }

    /** Stores the state and sends it with the current flag. */
    public void setState(int state) {
        // state is kept even when there is no link and write drops the frame.
        this.state = state;
        write(T_STATE, state, flag);
    }

    public void syncTime() {
        Calendar c = Calendar.getInstance();
        // The year goes as its offset from 2000 and Calendar's 0-based month as 1..12, each one
        // byte in local time.
        write(T_TIME, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** The box acknowledges with an ACK frame of code 12. */
    public void setPassword(int password) {
        // High byte first, then low byte: for example 4660 (0x1234) gives payload 0x12, 0x34; bits
        // above 16 are lost.
        write(T_PASSWORD, password >> 8, password);
    }

    public void startAudioSense() {
        write(T_AUDIO_SENSE);
    }

    /** Asks for the A2DP profile proxy, where the car's audio device shows up. */
    public boolean getProfileProxy(BluetoothProfile.ServiceListener listener) {
        BluetoothAdapter adapter = adapter();
        // False when there is no adapter or the system refuses; in that case the listener gets no
        // call.
        return adapter != null && adapter.getProfileProxy(app, listener, BluetoothProfile.A2DP);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    private void closeLink() {
        // gatt is nulled before close, so callbacks still arriving from the closed GATT read as
        // stale.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private void linkDown(boolean stop, int status) {
        // Pending frames belong to the old link and are dropped. Resetting writing keeps writeNext
        // from staying blocked on the next link.
        synchronized (queue) {
            queue.clear();
            writing = false;
        }
        ready = false;
        writeChar = null;
        notifyState(BluetoothProfile.STATE_DISCONNECTED, status);
        // Every drop without stop reconnects to targetMac, including drops reported by the
        // callback.
        if (!stop && !TextUtils.isEmpty(targetMac)) connectDevice(targetMac);
    }

    /** Frames {@code type} with the low bytes of {@code payload} and queues it; dropped with no link. */
    private void write(int type, int... payload) {
        // The frame is the payload plus 4 bytes. For example, send(2, 1) gives 5A 05 02 02 01, and
        // its checksum is 5A^05^02^02^01 = 5E.
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) HEAD;
        f[1] = (byte) type;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[i + 3] = (byte) payload[i];
        f[f.length - 1] = xor(f, f.length - 1);
        // The frame is dropped when there is no GATT. While connecting but not yet ready, it is
        // queued and goes out in order once onDescriptorWrite makes the link ready.
        if (gatt == null) return;
        synchronized (queue) {
            queue.add(f);
        }
        writeNext();
    }

    private void writeNext() {
        byte[] f;
        synchronized (queue) {
            // Nothing is sent until the link is ready, while a frame is in flight, or when the
            // queue is empty. The poll and the flag change under the lock, so two callers never
            // send two frames at once.
            if (!ready || writing || queue.isEmpty()) return;
            f = queue.poll();
            writing = true;
        }
        BluetoothGatt g = gatt;
        boolean ok;
        // API 33 returns a status code, where 0 is BluetoothStatusCodes.SUCCESS; older APIs return
        // a boolean and send the value set on the characteristic.
        if (Build.VERSION.SDK_INT >= 33) {
            ok = g.writeCharacteristic(writeChar, f, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0;
        } else {
            writeChar.setValue(f);
            ok = g.writeCharacteristic(writeChar);
        }
        // A refused write brings no onCharacteristicWrite, so this frame is dropped and the next
        // one is tried at once.
        if (!ok) {
            LogUtils.i(TAG, "write failed");
            synchronized (queue) {
                writing = false;
            }
            writeNext();
        }
    }

    /**
     * XOR of the first n bytes, accumulated in an int; only the low byte is kept, so sign
     * extension does not matter.
     */
    private static byte xor(byte[] b, int n) {
        int x = 0;
        for (int i = 0; i < n; i++) x ^= b[i];
        return (byte) x;
    }

    /** Parses one reply; a frame with a wrong head, length or checksum is ignored. */
    private void parse(byte[] f) {
        // The length byte must equal the total length minus the four fixed bytes; for example, a
        // 5-byte ACK carries length 1.
        if (f == null || f.length < 4 || (f[0] & 0xFF) != HEAD || (f[2] & 0xFF) != f.length - 4
                || xor(f, f.length - 1) != f[f.length - 1]) {
            LogUtils.i(TAG, "bad frame");
            return;
        }
        int type = f[1] & 0xFF;
        // Every valid frame reaches getdate first, whatever its type.
        for (BleLissenner l : listeners.values()) l.getdate(f, type);
        int p = 3;
        // A STATE reply needs 31 payload bytes: 7 fields, 14 config bytes and 10 switch bytes,
        // ending at frame index 33, plus the checksum. Each byte is stored signed, so 0x80 and
        // above read negative.
        if (type == R_STATE && f.length >= 35) {
            autoFlameState = f[p++];
            voiceLockState = f[p++];
            autoLockState = f[p++];
            toneState = f[p++];
            ignitionState = f[p++];
            mCarType = f[p++];
            flag = f[p++];
            System.arraycopy(f, p, cfgA, 0, 4);
            System.arraycopy(f, p + 4, cfgB, 0, 10);
            p += 14;
            // These go to PhoneApplication, where setMode reads subMode and sw1 back.
            app.sw1 = f[p++];
            app.sw2 = f[p++];
            app.sw4 = f[p++];
            app.sw5 = f[p++];
            app.sw6 = f[p++];
            app.mode = f[p++];
            app.subMode = f[p++];
            app.appState = f[p++];
            app.hidBindMode = f[p++];
            app.audioBindMode = f[p];
            for (BleLissenner l : listeners.values()) l.onBleHealderMsg();
        } else if (type == R_INFO && f.length >= 37) {
            System.arraycopy(f, p, features, 0, 16);
            System.arraycopy(f, p + 16, capabilities, 0, 16);
            deviceType = f[p + 32] & 0xFF;
            String[] s = new String[4];
            p += 33;
            for (int i = 0; i < 4 && p < f.length - 1; i++) {
                // Each length is capped so the string never runs into the checksum. For example,
                // in a 40-byte frame at p=36 with length byte 10, n = min(10, 40-2-36) = 2.
                int n = Math.min(f[p] & 0xFF, f.length - 2 - p);
                s[i] = new String(f, p + 1, n, StandardCharsets.UTF_8);
                // Strings cut off by the frame's end stay null.
                p += n + 1;
            }
            // Missing strings become empty, except the serial, which stays null on the session.
            model = s[0] == null ? "" : s[0];
            hidName = s[1] == null ? "" : s[1];
            carBtName = s[2] == null ? "" : s[2];
            app.userInfo.btSn = s[3];
            for (BleLissenner l : listeners.values()) l.onBleHealderMsg();
        } else if (type == R_ACK && f.length == 5) {
            // The code is payload byte 0 read as 0..255; setPassword's reply arrives here as 12.
            for (BleLissenner l : listeners.values()) l.onBleCommonMsg(f[3] & 0xFF);
        }
    }

    private void notifyState(int s, int code) {
        for (BleLissenner l : listeners.values()) l.onBleState(s, code);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from any GATT other than the current one are ignored, so late events from
            // a replaced or closed link change nothing.
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Replies exceed 20 bytes: ask for a larger MTU before discovering services.
                if (!g.requestMtu(MTU)) g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // gatt is nulled before linkDown, so a reconnect from there can open a fresh GATT
                // for the same address.
                gatt = null;
                g.close();
                linkDown(false, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Discovery starts whatever the MTU status was.
            if (g == gatt) g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g == gatt ? g.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic n = s == null ? null : s.getCharacteristic(NOTIFY_UUID);
            writeChar = s == null ? null : s.getCharacteristic(WRITE_UUID);
            BluetoothGattDescriptor d = n == null ? null : n.getDescriptor(CCC_UUID);
            // A missing service, characteristic or descriptor ends the link with stop set, so no
            // reconnect to targetMac follows.
            if (writeChar == null || d == null || !g.setCharacteristicNotification(n, true)) {
                LogUtils.i(TAG, "no vehicle service");
                disconnect(true);
                return;
            }
            byte[] on = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(d, on);
            } else {
                d.setValue(on);
                g.writeDescriptor(d);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The status is passed to listeners but not checked before the link is marked ready.
            if (g != gatt) return;
            // Must precede queryState, because writeNext sends nothing until ready is set.
            ready = true;
            notifyState(BluetoothProfile.STATE_CONNECTED, status);
            // The state and the vehicle's facts are needed by every screen: ask for both.
            queryState();
            sendQuery(1, 0, 0, 0, 0, 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g != gatt) return;
            synchronized (queue) {
                // Any completed write, whatever its status, frees the slot for the next queued
                // frame.
                writing = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // On API 33 and above the system calls this overload, which carries the value as an
            // argument.
            if (g == gatt) parse(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Below API 33 this overload runs, and the value is read from the characteristic.
            if (g == gatt) parse(c.getValue());
        }
    };
}
