/*
 * Builds a title-less dialog from dialog_custom on a transparent window and looks up its title,
 * message, input, confirm and cancel views once in the constructor. The setters change those views
 * directly. Clicks on confirm, cancel and, when enabled, the title go to whichever listener is set
 * at the moment of the click, so it may be set before or after show. Without a listener, taps do
 * nothing.
 */
package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.zuanbaocar.R;

/**
 * A dialog with a title, a message, an optional input field and confirm/cancel buttons. The
 * buttons only report to the listener; the caller decides when to dismiss.
 */
public class CustomDialog extends Dialog {
    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onTextTitleClick();
    }

    private final TextView titleView;
    private final TextView messageView;
    private final EditText inputView;
    private final TextView confirmView;
    private final TextView cancelView;
    private OnDialogActionClickListener listener;

    public CustomDialog(Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        // The transparent background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        inputView = findViewById(R.id.dialog_input);
        confirmView = findViewById(R.id.dialog_confirm);
        cancelView = findViewById(R.id.dialog_cancel);
        confirmView.setOnClickListener(v -> {
            if (listener != null) listener.onConfirmClick();
        });
        cancelView.setOnClickListener(v -> {
            if (listener != null) listener.onCancelClick();
        });
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /** Colours the title; with {@code clickable} 1 a tap on it reports onTextTitleClick. */
    public void setTitleColor(int color, int clickable) {
        titleView.setTextColor(color);
        if (clickable == 1) {
            titleView.setOnClickListener(v -> {
                if (listener != null) listener.onTextTitleClick();
            });
        } else {
            titleView.setOnClickListener(null);
            // setOnClickListener(null) leaves the view clickable, so clickable is cleared as well.
            titleView.setClickable(false);
        }
    }

    /** Sets the window size in dp. */
    public void setSize(int widthDp, int heightDp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.75, 301 dp is
        // 827.75 and becomes 828 rather than 827.
        getWindow().setLayout((int) (widthDp * density + 0.5f), (int) (heightDp * density + 0.5f));
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    public void setConfirmText(String text) {
        confirmView.setText(text);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setOnDialogActionClickListener(OnDialogActionClickListener listener) {
        this.listener = listener;
    }

    /** Type 1 shows the input field; any other type hides it. */
    public void setDialogType(int type) {
        inputView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
    }

    /** Mode 2 takes digits only; any other mode plain text. */
    public void setInputMode(int mode) {
        inputView.setInputType(mode == 2 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }

    public void setInputHint(boolean show, String hint) {
        // Passing false clears any hint set earlier.
        inputView.setHint(show ? hint : null);
    }

    public String getInputText() {
        // Returns the field's text even while setDialogType keeps the field hidden.
        return inputView.getText().toString();
    }
}
