/*
 * Builds a titleless dialog from view_loading with a transparent window background. It makes the
 * message TextView visible at construction, so text given to setMessageText appears with the
 * spinner.
 */
package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltato.zuanbaocar.R;

/**
 * A dialog showing a progress spinner and a message.
 */
public class LoadingDialog2 extends Dialog {
    private final TextView messageView;

    public LoadingDialog2(Context context) {
        super(context);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageView = findViewById(R.id.loading_message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }
}
