package com.jaltato.zuanbaocar.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltato.zuanbaocar.R;

/**
 * The firmware update's dialog: a title, a progress bar, a message and one button.
 */
public class ProgressDialogView extends Dialog {
    /** What the button reports: 1 reports type 1 (done, close), any other type 2 (download). */
    public static int buttonMode;

    private final TextView title;
    private final ProgressBar bar;
    private final TextView message;
    private final Button button;
    private ClickListenerInterface listener;

    public interface ClickListenerInterface {
        /** type 1 close, 2 start the download, 0 the dialog was cancelled. */
        void onclik(int type, String code);
    }

    public ProgressDialogView(Context context) {
        super(context, R.style.progressDialog);
        setContentView(R.layout.dialog_progress);
        title = findViewById(R.id.progress_title);
        bar = findViewById(R.id.progress_bar);
        message = findViewById(R.id.progress_message);
        button = findViewById(R.id.progress_button);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onclik(buttonMode == 1 ? 1 : 2, null);
            }
        });
        setOnCancelListener(d -> {
            if (listener != null) {
                listener.onclik(0, null);
            }
        });
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    /**
     * -1 busy (indeterminate), -2 the retry layout, -3 done, -4 the error text, 0..100 percent.
     * text, when given, is the message shown under the bar.
     */
    public void updateProgress(int progress, String text) {
        String shown = text;
        if (progress == -1) {
            showBar(true, 0);
        } else if (progress == -2) {
            bar.setVisibility(View.GONE);
            if (shown == null) shown = "升级未完成，请点击按钮重新升级";
        } else if (progress == -3) {
            showBar(false, 100);
        } else if (progress == -4) {
            bar.setVisibility(View.GONE);
        } else {
            showBar(false, progress);
            if (shown == null) shown = progress + "%";
        }
        message.setText(shown);
        message.setVisibility(shown == null ? View.GONE : View.VISIBLE);
    }

    private void showBar(boolean indeterminate, int progress) {
        bar.setVisibility(View.VISIBLE);
        bar.setIndeterminate(indeterminate);
        bar.setProgress(progress);
    }

    /** Shows the button with text, or hides it for null. */
    public void setButtonText(String text) {
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setClickListener(ClickListenerInterface listener) {
        this.listener = listener;
    }
}
