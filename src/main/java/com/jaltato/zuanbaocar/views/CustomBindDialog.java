package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class CustomBindDialog extends Dialog {
    public CustomBindDialog(Context context) { super(context); }
    public void setBindType(int type) { }
    public void setTitleText(String text) { }
    public void setMessageText(String text) { }
    public void setConfirmText(String text) { }
    public void setCancelText(String text) { }
    public void setState(int state) { }
    public int getState() { return 0; }
}
