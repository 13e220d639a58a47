package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;

/**
 * Asks to pair the vehicle for HID or audio sensing. State 0 asks, 1 pairing started, 3 bound;
 * confirm in state 0 starts pairing, confirm in state 3 or cancel closes. The screen moves the
 * state on from the vehicle's replies.
 */
public class CustomBindDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final TextView confirmView;
    private final TextView cancelView;
    private int bindType;
    private int state;
    private String message = "";
    private String confirmText = "确定";

    public CustomBindDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        confirmView = findViewById(R.id.dialog_confirm);
        cancelView = findViewById(R.id.dialog_cancel);
        confirmView.setOnClickListener(v -> onConfirm());
        cancelView.setOnClickListener(v -> dismiss());
    }

    private void onConfirm() {
        if (state == 0) {
            setState(1);
            PhoneApplication app = (PhoneApplication) getContext().getApplicationContext();
            if (bindType == 1) {
                // Until the dialog closes, the vehicle's replies move it on (CarSetActivity.showHidBindDialog(0)).
                app.bleCTools.needChekDeveConnect = true;
                app.bleCTools.sendCommand(40, 1);
            } else {
                app.bleCTools.sendCommand(41, 0);
            }
        } else if (state == 3) {
            dismiss();
        }
    }

    /** Closing ends the HID pairing check: later vehicle replies leave the dialog closed. */
    @Override
    public void dismiss() {
        super.dismiss();
        if (bindType == 1) {
            ((PhoneApplication) getContext().getApplicationContext()).bleCTools.needChekDeveConnect = false;
        }
    }

    /** 1 pairs for HID sensing, anything else for audio sensing. */
    public void setBindType(int type) {
        bindType = type;
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setMessageText(String text) {
        message = text == null ? "" : text;
        showState();
    }

    public void setConfirmText(String text) {
        confirmText = text;
        showState();
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setState(int state) {
        this.state = state;
        showState();
    }

    public int getState() {
        return state;
    }

    private void showState() {
        if (state == 1) {
            messageView.setText(message + "\n\n配对中，请在手机的蓝牙配对请求中确认");
        } else if (state == 3) {
            messageView.setText(message + "\n\n绑定成功");
        } else {
            messageView.setText(message);
        }
        confirmView.setText(state == 3 ? "完成" : confirmText);
    }
}
