package com.jaltato.zuanbaocar.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.RadioGroup;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;

/**
 * Offers the vehicle's connect modes (HID or audio sensing) in a dialog and reports the choice.
 */
public class ConnectModeSelector {
    private static ConnectModeSelector instance;

    public static ConnectModeSelector getInstance() {
        if (instance == null) instance = new ConnectModeSelector();
        return instance;
    }

    /**
     * Shows the choice; a check reports R.id.car_set_radiobtn_hid or R.id.car_set_radiobtn_spp to
     * {@code listener} and closes the dialog. {@code app} is not needed for the choice itself.
     */
    public void showConnectModeDialog(Activity activity, RadioGroup.OnCheckedChangeListener listener, PhoneApplication app) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connect_mode);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RadioGroup group = dialog.findViewById(R.id.connect_mode_group);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            listener.onCheckedChanged(g, checkedId);
            dialog.dismiss();
        });
        dialog.show();
    }
}
