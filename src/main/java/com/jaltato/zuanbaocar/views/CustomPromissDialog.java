package com.jaltato.zuanbaocar.views;

import android.app.Activity;
import android.app.Dialog;

/** SKELETON */
public class CustomPromissDialog extends Dialog {
    public CustomPromissDialog(Activity activity) { super(activity); }
    public void setTitle(String title) { }
    public void setTitleText(String title) { }
    public void setContentText(String text) { }
    public void setMessageText(String text) { }
    public void setType(int type) { }
    public void addPermission(String title, String description, String permission, int code, int state) { }
    public void clearPermissions() { }
    public void showPermissions() { }
    public void showDialog() { }
    public void setPermissionState(int code, int state) { }
    public void onPermissionResult(int code, int state) { }
    public int getPermissionState(int code) { return 0; }
    public void refreshPermissions() { }
    public void refresh() { }
}
