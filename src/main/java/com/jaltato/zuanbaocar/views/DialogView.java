package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

/** SKELETON */
public class DialogView extends Dialog {
    public interface ClickListenerInterface {
        void onclik(int type, String code);
    }

    public DialogView(Context context) { super(context); }
    public void setTitleText(String text) { }
    public void setHint(String hint) { }
    public void setInputType(int type) { }
    public void setClickListener(ClickListenerInterface listener) { }
}
