package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class LoadingDialog2 extends Dialog {
    public LoadingDialog2(Context context) { super(context); }
    public void setMessageText(String text) { }
}
