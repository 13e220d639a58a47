package com.jaltato.zuanbaocar.activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltato.zuanbaocar.PhoneApplication;

/**
 * A screen of the app, with the application at hand.
 */
public class BaseActivity extends AppCompatActivity {
    protected PhoneApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApplication = (PhoneApplication) getApplication();
        super.onCreate(savedInstanceState);
    }
}
