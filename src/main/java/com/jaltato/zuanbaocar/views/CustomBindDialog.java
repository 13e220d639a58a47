package com.jaltato.zuanbaocar.views;

import android.content.Context;

import com.jaltato.zuanbaocar.PhoneApplication;

/**
 * Asks to pair the vehicle for HID or audio sensing. State 0 asks, 1 pairing started, 3 bound;
 * confirm in state 0 starts pairing, confirm in state 3 or cancel closes. The screen moves the
 * state on from the vehicle's replies.
 */
public class CustomBindDialog extends CustomDialog {
    private int bindType;
    private int state;
    private String message = "";
    private String confirmText = "确定";

    public CustomBindDialog(Context context) {
        super(context);
        setOnDialogActionClickListener(new OnDialogActionClickListener() {
            @Override
            public void onConfirmClick() {
                onConfirm();
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onTextTitleClick() {
            }
        });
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

    @Override
    public void setMessageText(String text) {
        message = text == null ? "" : text;
        showState();
    }

    @Override
    public void setConfirmText(String text) {
        confirmText = text;
        showState();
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
            super.setMessageText(message + "\n\n配对中，请在手机的蓝牙配对请求中确认");
        } else if (state == 3) {
            super.setMessageText(message + "\n\n绑定成功");
        } else {
            super.setMessageText(message);
        }
        super.setConfirmText(state == 3 ? "完成" : confirmText);
    }
}
