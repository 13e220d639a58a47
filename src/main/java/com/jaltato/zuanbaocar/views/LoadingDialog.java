package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int theme) { super(context, theme); }
}
