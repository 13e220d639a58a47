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
 * A dialog asking for a code: confirm reports type 0 and the entered text, then closes; cancel
 * closes.
 */
public class DialogView extends Dialog {
    public interface ClickListenerInterface {
        void onclik(int type, String code);
    }

    private final TextView titleView;
    private final EditText inputView;
    private ClickListenerInterface listener;

    public DialogView(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleView = findViewById(R.id.dialog_title);
        inputView = findViewById(R.id.dialog_input);
        inputView.setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_message).setVisibility(View.GONE);
        findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            if (listener != null) listener.onclik(0, inputView.getText().toString());
            dismiss();
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> dismiss());
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
    }

    /** Applies a text input variation, e.g. InputType.TYPE_TEXT_VARIATION_PASSWORD. */
    public void setInputType(int type) {
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | type);
    }

    public void setClickListener(ClickListenerInterface listener) {
        this.listener = listener;
    }
}
