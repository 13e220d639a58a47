package com.jaltato.zuanbaocar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jaltato.zuanbaocar.R;

/**
 * A spinner row laid over a list while it works; its layout keeps it GONE until needed.
 */
public class LoadingView extends LinearLayout {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
    }
}
