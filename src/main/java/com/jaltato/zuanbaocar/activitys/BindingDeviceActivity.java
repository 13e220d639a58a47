package com.jaltato.zuanbaocar.activitys;

import android.os.Bundle;

/**
 * The screen that binds a new device; {@link #isBinding} is true while it is open.
 */
public class BindingDeviceActivity extends BaseActivity {
    public static boolean isBinding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBinding = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isBinding = false;
    }
}
