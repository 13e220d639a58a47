package com.jaltato.zuanbaocar.activitys;

/**
 * A declared screen that shows nothing of its own yet.
 */
public class RegisterActivity extends BaseActivity {
}
