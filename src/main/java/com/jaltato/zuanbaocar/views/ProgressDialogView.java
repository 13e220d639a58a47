package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class ProgressDialogView extends Dialog {
    public static int buttonMode;

    public interface ClickListenerInterface {
        void onclik(int type, String code);
    }

    public ProgressDialogView(Context context) { super(context); }
    public void setTitleText(String text) { }
    public void updateProgress(int progress, String text) { }
    public void setButtonText(String text) { }
    public void setClickListener(ClickListenerInterface listener) { }
}
