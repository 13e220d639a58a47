package com.jaltato.zuanbaocar.utils;

import android.app.Activity;
import android.widget.RadioGroup;

import com.jaltato.zuanbaocar.PhoneApplication;

/** SKELETON */
public class ConnectModeSelector {
    private static ConnectModeSelector instance;

    public static ConnectModeSelector getInstance() {
        if (instance == null) instance = new ConnectModeSelector();
        return instance;
    }

    public void showConnectModeDialog(Activity activity, RadioGroup.OnCheckedChangeListener listener, PhoneApplication app) { }
}
