package com.jaltato.zuanbaocar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** SKELETON */
public class LoadingView extends LinearLayout {
    public LoadingView(Context context, AttributeSet attrs) { super(context, attrs); }
}
