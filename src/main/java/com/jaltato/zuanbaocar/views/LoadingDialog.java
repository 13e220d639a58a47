package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;

import com.jaltato.zuanbaocar.R;

/**
 * A dialog showing only a progress spinner.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.view_loading);
    }
}
