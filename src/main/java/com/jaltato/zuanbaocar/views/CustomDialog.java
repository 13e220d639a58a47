package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class CustomDialog extends Dialog {
    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onTextTitleClick();
    }

    public CustomDialog(Context context) { super(context); }
    public void setTitleText(String text) { }
    public void setTitleColor(int color, int clickable) { }
    public void setSize(int widthDp, int heightDp) { }
    public void setContentText(String text) { }
    public void setMessageText(String text) { }
    public void setConfirmText(String text) { }
    public void setCancelText(String text) { }
    public void setOnDialogActionClickListener(OnDialogActionClickListener listener) { }
    public void setDialogType(int type) { }
    public void setInputMode(int mode) { }
    public void setInputHint(boolean show, String hint) { }
    public String getInputText() { return ""; }
}
