/*
 * Builds the main screen's three buttons and keeps the BLE link to the session's current device.
 * The settings button starts CarSetActivity. The devices button drops down a CarInfoWindow whose
 * device click reconnects. The shops button drops down a CarXHInfoWindow whose callback puts the
 * session's shopTitle on the button. connectCurrentDevice runs on every resume and on every device
 * click, always toward userInfo.btMac.
 */
package com.jaltato.zuanbaocar.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.views.CarInfoWindow;
import com.jaltato.zuanbaocar.views.CarXHInfoWindow;

/**
 * The screen after login: opens the vehicle settings, the device list and the shop list, and
 * keeps the BLE link to the current device.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_car_set).setOnClickListener(v -> startActivity(new Intent(this, CarSetActivity.class)));
        findViewById(R.id.main_devices).setOnClickListener(v -> {
            CarInfoWindow window = new CarInfoWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.addNewCarEntry();
            // The clicked keyValue is not used: the connection goes to whatever userInfo.btMac
            // holds when the click arrives.
            window.setDeviceClickListener(keyValue -> connectCurrentDevice());
            window.showAsDropDown(v);
        });
        final Button shops = findViewById(R.id.main_shops);
        shops.setOnClickListener(v -> {
            CarXHInfoWindow window = new CarXHInfoWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window's key is not used; the button shows the shopTitle the session holds when
            // the listener fires.
            window.setListener(key -> shops.setText(mApplication.userInfo.shopTitle));
            window.showAsDropDown(v);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a link that dropped while another screen was in
        // front is opened again.
        connectCurrentDevice();
    }

    private void connectCurrentDevice() {
        String mac = mApplication.userInfo.btMac;
        // Skipped when no MAC is known or the link is ready. isConnected turns true only once
        // notifications are on, so a call made while connecting passes this check;
        // BleCTools.connect then ignores the same address.
        if (!TextUtils.isEmpty(mac) && !mApplication.bleCTools.isConnected()) {
            mApplication.bleCTools.connectDevice(mac);
        }
    }
}
