package com.jaltato.zuanbaocar.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaltato.zuanbaocar.R;

import java.util.LinkedHashMap;

/**
 * Lists the permissions a screen needs. Tapping an entry asks the owning activity to request it;
 * the activity reports the result back per request code (1 granted, 0 refused). The dialog closes
 * itself once every listed permission is granted.
 */
public class CustomPromissDialog extends Dialog {
    /** One listed permission; state 1 is granted. */
    private static class Entry {
        String title;
        String description;
        String permission;
        int code;
        int state;
    }

    private final Activity activity;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout listView;
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();

    public CustomPromissDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleView = findViewById(R.id.permission_title);
        messageView = findViewById(R.id.permission_message);
        listView = findViewById(R.id.permission_list);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    /** Kept for CarSetActivity's call; nothing depends on the type, so it is a no-op. */
    public void setType(int type) {
    }

    /** Lists a permission under its request code; adding a code again replaces its entry. */
    public void addPermission(String title, String description, String permission, int code, int state) {
        Entry entry = new Entry();
        entry.title = title;
        entry.description = description;
        entry.permission = permission;
        entry.code = code;
        entry.state = state;
        entries.put(code, entry);
        showEntries();
    }

    public void clearPermissions() {
        entries.clear();
        showEntries();
    }

    /** Shows the list, unless every listed permission is already granted. */
    public void showPermissions() {
        readGranted();
        showEntries();
        if (allGranted()) {
            if (isShowing()) dismiss();
        } else if (!isShowing()) {
            show();
        }
    }

    /** Records the result of request {@code code}: 1 granted, 0 refused. */
    public void setPermissionState(int code, int state) {
        Entry entry = entries.get(code);
        if (entry == null) return;
        entry.state = state;
        showEntries();
        if (allGranted() && isShowing()) dismiss();
    }

    /**
     * The recorded state of request {@code code}; for a code not listed, 1 when the system grants
     * the permission the app's screens request under that code, else 0.
     */
    public int getPermissionState(int code) {
        Entry entry = entries.get(code);
        if (entry != null) return entry.state;
        String permission = code == 34 ? Manifest.permission.READ_PHONE_STATE
                : code == 33 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
        return permission != null && ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /** Marks the listed permissions the system now grants, and closes when all are granted. */
    public void refreshPermissions() {
        readGranted();
        showEntries();
        if (allGranted() && isShowing()) dismiss();
    }

    private void readGranted() {
        for (Entry entry : entries.values()) {
            if (ContextCompat.checkSelfPermission(activity, entry.permission) == PackageManager.PERMISSION_GRANTED) {
                entry.state = 1;
            }
        }
    }

    private boolean allGranted() {
        for (Entry entry : entries.values()) {
            if (entry.state != 1) return false;
        }
        return true;
    }

    private void showEntries() {
        listView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Entry entry : entries.values()) {
            View row = inflater.inflate(R.layout.item_permission, listView, false);
            ((TextView) row.findViewById(R.id.permission_item_title)).setText(entry.title);
            ((TextView) row.findViewById(R.id.permission_item_desc)).setText(entry.description);
            TextView stateView = row.findViewById(R.id.permission_item_state);
            if (entry.state == 1) {
                stateView.setText("已允许");
                stateView.setTextColor(getContext().getResources().getColor(R.color.selected));
            } else {
                stateView.setText("去允许");
                stateView.setTextColor(getContext().getResources().getColor(R.color.danger));
                row.setOnClickListener(v -> ActivityCompat.requestPermissions(activity,
                        new String[]{entry.permission}, entry.code));
            }
            listView.addView(row);
        }
    }
}
