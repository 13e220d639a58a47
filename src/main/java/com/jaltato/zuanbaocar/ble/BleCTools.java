package com.jaltato.zuanbaocar.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.jaltato.zuanbaocar.PhoneApplication;

/**
 * SKELETON: the BLE GATT link to the vehicle's box.
 */
public class BleCTools {
    public interface BleLissenner {
        void onBleCommonMsg(int what);

        void onBleState(int state, int code);

        void onBleMsg(int what, String msg);

        void getdate(byte[] bytes, int code);

        void onBleHealderMsg();
    }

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
    public byte[] cfgA = new byte[4];
    public byte[] cfgB = new byte[10];
    public byte[] features = new byte[16];
    public byte[] capabilities = new byte[16];
    public int deviceType;
    public String model = "";
    public String hidName = "";
    public String carBtName = "";

    public BleCTools(PhoneApplication app) {
        this.app = app;
    }

    public boolean isConnected() { return false; }
    public void connectDevice(String mac) { }
    public void connect(BluetoothDevice device) { }
    public void disconnect(boolean stop) { }
    public void addBleListener(BleLissenner listener, String name) { }
    public void removeBleListener(BleLissenner listener, String name) { }
    public void queryState() { }
    public void sendQuery(int a, int b, int c, int d, int e, int f) { }
    public void sendSetting(int setting) { }
    public void sendCommand(int command, int value) { }
    public void send(int key, int value) { }
    public void sendFull(int key, int a, int b, int c, int d, int e) { }
    public void setMode(int mode) { }
    public void setState(int state) { }
    public void syncTime() { }
    public void setPassword(int password) { }
    public void startAudioSense() { }
    public boolean getProfileProxy(BluetoothProfile.ServiceListener listener) { return false; }
}
