/*
 * Wraps CustomDialog as a one-field code prompt. The constructor selects dialog type 1, hides the
 * message view and installs the action listener. Confirm passes code type 0 and the input text to
 * the ClickListenerInterface, then dismisses. Callers set the hint, input type and listener after
 * construction. The listener is read only at click time, so it can be set any time before confirm.
 */
package com.jaltato.zuanbaocar.views;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.jaltato.zuanbaocar.R;

/**
 * A dialog asking for a code: confirm reports type 0 and the entered text, then closes; cancel
 * closes.
 */
public class DialogView extends CustomDialog {
    public interface ClickListenerInterface {
        void onclik(int type, String code);
    }

    private ClickListenerInterface listener;

    public DialogView(Context context) {
        super(context);
        setDialogType(1);
        findViewById(R.id.dialog_message).setVisibility(View.GONE);
        setOnDialogActionClickListener(new OnDialogActionClickListener() {
            @Override
            public void onConfirmClick() {
                // A null listener is allowed: confirm still dismisses without reporting anything.
                if (listener != null) listener.onclik(0, getInputText());
                dismiss();
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onTextTitleClick() {
            }
        });
    }

    public void setHint(String hint) {
        setInputHint(true, hint);
    }

    /** Applies a text input variation, e.g. InputType.TYPE_TEXT_VARIATION_PASSWORD. */
    public void setInputType(int type) {
        ((EditText) findViewById(R.id.dialog_input)).setInputType(InputType.TYPE_CLASS_TEXT | type);
    }

    public void setClickListener(ClickListenerInterface listener) {
        this.listener = listener;
    }
}
