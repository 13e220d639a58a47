/*
 * Shows a popup list of the user's bound vehicles and lets the user switch, delete or add one. The
 * constructor reads device rows for the current user from the local database into `devices`. It
 * skips a row whose bind number repeats the one just before it, and `DeviceAdapter` renders that
 * list. Tapping a device rewrites the shared `app.userInfo`, flips the binding flags in the
 * database, drops any Bluetooth link and reports 1 to the listener. The add entry opens a confirm
 * dialog that clears the current device, reports 0 and starts `BindingDeviceActivity`. Deleting
 * asks the server for the device, unbinds it there if found, then removes it from the list and the
 * database.
 */
package com.jaltato.zuanbaocar.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.activitys.BindingDeviceActivity;
import com.jaltato.zuanbaocar.bean.DeviceInfo;
import com.jaltato.zuanbaocar.db.DatabaseManager;
import com.jaltato.zuanbaocar.http.DeviceHttpClient;
import com.jaltato.zuanbaocar.http.interfaces.HttpResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A focusable popup that also listens to its own dismissal so it can hide the loading overlay.
 */
public class CarInfoWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;
    private ListView listView;
    private final View contentView;
    /**
     * Backing list for `DeviceAdapter`. Entries with kind 1 are stored devices and entries with
     * kind 0 are the add-vehicle row appended by `addNewCarEntry`.
     */
    private ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
    private DeviceAdapter adapter = new DeviceAdapter();
    private PhoneApplication app;
    private PopWindowClikeLisenner listener;
    private LoadingView loadingView;
    private CustomDialog addCarDialog;
    private boolean showAddress = true;

    /**
     * It carries over between passes of the load loop. `refreshDevices` resets it to null, and
     * `loadDevices` relies on it still being null from construction.
     */
    private String lastBindNumber = null; // 相邻的多条记录为同一设备号时，只显示一个

    public CarInfoWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        app = (PhoneApplication) context.getApplicationContext();

        contentView = LayoutInflater.from(context).inflate(R.layout.car_popwindow_layout, null);
        this.loadingView = contentView.findViewById(R.id.load_view);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);

        this.setContentView(contentView);
        setFocusable(true);
        setOnDismissListener(this);
        // `loadDevices` must run first because it assigns `listView`, which
        // `initDeviceClickListener` then uses.
        loadDevices();
        initDeviceClickListener();
    }

    private void initDeviceClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The list position indexes `devices` directly, because `DeviceAdapter` maps
                // positions one to one and `getItemId` returns the position.
                if (devices.get(position).kind == 0) {
                    // 新增设备
                    showAddCarDialog();
                } else if (devices.get(position).kind == 1) {
                    // 数据库选中切换
                    if (devices.get(position).bindNumber.equals(app.userInfo.bindNumber)) {
                        return;
                    }
                    app.spUtils.putInt("sp_location_carbt_bind", 0);
                    DatabaseManager.getInstance(context).updateDeviceBinding(app.userInfo.userName, String.valueOf(app.userInfo.userId), null, null,
                            null, null, false, 0, app.userInfo.bindNumber, 10000, null, null, null, null, null, "0");

                    // 当前选择的设备bindNum改为传过来的设备BindNum, 同时更换车辆蓝牙设置信息
                    app.userInfo.bindNumber = devices.get(position).bindNumber;
                    app.userInfo.deviceNumber = devices.get(position).bindNumber;
                    app.userInfo.imei = devices.get(position).imei;
                    app.userInfo.iccid = devices.get(position).iccid;
                    app.userInfo.nickname = devices.get(position).nickname;
                    app.userInfo.deviceType = devices.get(position).deviceType;
                    app.userInfo.deviceVersion = devices.get(position).version;

                    // If the chosen device has no Bluetooth MAC, the old MAC is kept in
                    // `previousBtMac`. Otherwise `previousBtMac` is cleared.
                    if (TextUtils.isEmpty(devices.get(position).btMac)) {
                        app.userInfo.previousBtMac = app.userInfo.btMac;
                    } else {
                        app.userInfo.previousBtMac = null;
                    }
                    app.userInfo.btMac = devices.get(position).btMac; // 该设备的蓝牙MAC
                    // Only versions longer than five characters are stored. For example, "V1.2.30"
                    // (7 characters) is saved as is, while "1.2.3" (5 characters) stores
                    // "default".
                    if (!TextUtils.isEmpty(app.userInfo.deviceVersion) && app.userInfo.deviceVersion.length() > 5) {
                        app.spUtils.putString("sp_t_version", app.userInfo.deviceVersion);
                    } else {
                        app.spUtils.putString("sp_t_version", "default");
                    }
                    DatabaseManager.getInstance(context).updateDeviceBinding(app.userInfo.userName, String.valueOf(app.userInfo.userId), null, null,
                            null, null, false, 0, app.userInfo.bindNumber, 10000, null, null, null, null, null, "1");

                    // 断开原来的车辆蓝牙连接，准备新的蓝牙操作
                    if (app.bleCTools.isConnected()) {
                        app.bleCTools.targetMac = app.userInfo.btMac;
                        app.bleCTools.disconnect(false);
                    }
                    // Clears the cached status of the previous device so it is not shown for the
                    // new one.
                    app.userInfo.deviceStatus = null;

                    // Key 1 tells the listener that the current device was switched.
                    if (listener != null) {
                        listener.onWindowClike(1);
                    }
                    CarInfoWindow.this.dismiss();
                }
            }
        });
    }

    /**
     * Menu selections forward the current `bleCTools.keyValue` to the listener, ignoring which
     * item was picked. Returning false leaves the event unconsumed.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            item.getItemId();
            if (listener != null) {
                listener.onWindowClike(app.bleCTools.keyValue);
            }
            return false;
        }
    };

    private void loadDevices() {
        listView = contentView.findViewById(R.id.list_cars);

        // Fetches every `user_message` row whose `user_name` is the current user. Each row is a
        // column-name-to-value map.
        ArrayList<HashMap<String, String>> datas = DatabaseManager.getInstance(context).query("user_message", "user_name",
                app.userInfo.userName, "bind_device_number", null);

        // Both lists are rebuilt from scratch, so `btMacs` mirrors only what this pass reads.
        devices.clear();
        app.userInfo.btMacs.clear();

        DeviceItem item = null;
        for (int i = 0; i < datas.size(); i++) {
            String bindNumberString = datas.get(i).get("bind_device_number");
            if (!TextUtils.isEmpty(bindNumberString)) {
                item = new DeviceItem();
                item.bindNumber = bindNumberString;

                String deviceTypeString = datas.get(i).get("device_type");
                if (!TextUtils.isEmpty(deviceTypeString)) {
                    // A non-empty `device_type` that is not an integer throws
                    // `NumberFormatException` here. An empty one keeps the default of 1.
                    item.deviceType = Integer.valueOf(deviceTypeString);
                }
                item.iccid = datas.get(i).get("device_iccid");
                item.imei = datas.get(i).get("device_imei");

                item.btMac = datas.get(i).get("bt_mac");
                item.nickname = datas.get(i).get("device_nike");
                item.version = datas.get(i).get("device_version");
                // Every non-empty MAC is collected, including MACs from rows that the duplicate
                // check below drops.
                if (!TextUtils.isEmpty(item.btMac)) {
                    app.userInfo.btMacs.add(item.btMac);
                }

                // The comparison ignores case and looks only at the previous kept row. Bind
                // numbers A, a, B, A in that order give A, B, A.
                if (lastBindNumber == null || !(lastBindNumber.equalsIgnoreCase(item.bindNumber))) {
                    devices.add(item);
                    lastBindNumber = item.bindNumber;
                }
            }

        }

        // `adapter` is initialised at declaration, so this only guards against it being nulled
        // elsewhere.
        if (adapter == null) {
            adapter = new DeviceAdapter();
        }
        listView.setAdapter(adapter);
    }

    private void showAddCarDialog() {
        // The dialog is created once and reused. Its texts are reset on every call, but the click
        // listener is attached only at creation.
        if (addCarDialog == null) {
            addCarDialog = new CustomDialog(context);
            addCarDialog.setOnDialogActionClickListener(dialogListener);
        }
        addCarDialog.setTitleText("新加车辆");
        addCarDialog.setMessageText("是否新加绑定车辆");
        addCarDialog.setConfirmText("确定");
        addCarDialog.setCancelText("取消");
        try {
            // Calling `show` again while the dialog is visible is skipped, and any exception from
            // `show` is swallowed.
            if (!addCarDialog.isShowing()) {
                addCarDialog.show();
            }
        } catch (Exception e) {
        }
    }

    public void setDeviceClickListener(PopWindowClikeLisenner l) {
        this.listener = l;
    }

    public interface PopWindowClikeLisenner {
        void onWindowClike(int keyValue);
    }

    /**
     * Handles the add-vehicle confirm dialog. Only confirm has an effect.
     */
    CustomDialog.OnDialogActionClickListener dialogListener = new CustomDialog.OnDialogActionClickListener() {
        @Override
        public void onTextTitleClick() {
        }

        @Override
        public void onConfirmClick() {// 新增设备
            // 删除所有的设备蓝牙登录方式状态
            app.spUtils.putInt("sp_location_carbt_bind", 0);

            // The old MAC is saved before `btMac` is cleared so that the binding flow can still
            // refer to it.
            app.userInfo.previousBtMac = app.userInfo.btMac;
            app.addingNewDevice = true;
            app.userInfo.deviceBound = false;
            app.userInfo.btMac = null;
            app.userInfo.imei = null;
            app.userInfo.iccid = null;
            app.userInfo.nickname = "我的爱车";

            app.userInfo.deviceStatus = null;

            // 断开原来的车辆蓝牙连接，准备新的蓝牙操作
            if (app.bleCTools.isConnected()) {
                // A null target means no reconnection goal is left once the link drops.
                app.bleCTools.targetMac = null;
                app.bleCTools.disconnect(false);
                try {
                    // Blocks the calling thread for 300 ms after the disconnect, before the
                    // listener and the new activity run.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (listener != null) {
                // Key 0 tells the listener that a new device is being added.
                listener.onWindowClike(0);
            }

            CarInfoWindow.this.dismiss();
            // 进入添加设备页面。
            Intent intent = new Intent(context, BindingDeviceActivity.class);
            // This flag is needed because `context` may not be an Activity, and `startActivity`
            // from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void onCancelClick() {
        }
    };

    @Override
    public void onDismiss() {
        // Hides the loading overlay in case the window closes while a delete request is still
        // pending.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Renders `devices`. Rows are recycled, so each branch sets the visibility of every view
     * itself.
     */
    class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the child views only for a new row. A recycled row reuses the
            // holder stored in its tag.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(context).inflate(R.layout.list_carinfo_item, parent, false);
                holder.nameView = v.findViewById(R.id.carinfo_name);
                holder.addressView = v.findViewById(R.id.carinfo_adress);
                holder.imageView = v.findViewById(R.id.carinfo_imag);
                holder.selectedView = v.findViewById(R.id.carinfo_imag_selct);
                holder.deleteView = v.findViewById(R.id.carinfo_imag_del);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            final String deviceString = devices.get(position).bindNumber;
            final String titleString = devices.get(position).title;
            String nickname = devices.get(position).nickname;

            if (devices.get(position).kind == 1) {

                // A missing or default nickname is shown as the default name plus everything after
                // the eighth character of the bind number. For example, "123456789012" gives the
                // default name followed by "9012". Bind numbers of eight characters or fewer add
                // no suffix.
                if (TextUtils.isEmpty(nickname) || nickname.equals("我的爱车")) {
                    String showName = "我的爱车";
                    if (!TextUtils.isEmpty(deviceString) && deviceString.length() > 8) {
                        String suffix = deviceString.substring(8);
                        showName += suffix;
                    }
                    holder.nameView.setText(showName);
                } else {
                    holder.nameView.setText(nickname);
                }

                // An empty bind number leaves whatever text a recycled row had before.
                if (!TextUtils.isEmpty(deviceString)) {
                    holder.addressView.setText(deviceString);
                }
                holder.nameView.setVisibility(View.VISIBLE);
                if (showAddress) {
                    holder.addressView.setVisibility(View.VISIBLE);
                } else {
                    holder.addressView.setVisibility(View.GONE);
                }
                holder.imageView.setVisibility(View.GONE);
                // The current device shows the selected mark and cannot be deleted. Every other
                // device shows a delete button instead.
                if (devices.get(position).bindNumber.equals(app.userInfo.bindNumber)) {
                    holder.selectedView.setVisibility(View.VISIBLE);
                    holder.deleteView.setVisibility(View.GONE);
                } else {
                    holder.selectedView.setVisibility(View.GONE);
                    holder.deleteView.setVisibility(View.VISIBLE);
                    // 点击删除按钮
                    holder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // `position` is read when the button is clicked, so it refers to
                            // whatever sits at that index at that moment.
                            deleteDevice(devices.get(position));
                        }
                    });
                }
            } else if (devices.get(position).kind == 0) {
                // INVISIBLE keeps the text views' space in the layout, while the add image is
                // shown.
                holder.nameView.setVisibility(View.INVISIBLE);
                holder.addressView.setVisibility(View.INVISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.selectedView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(titleString)) {
                }
            }
            return v;
        }

        private class ViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView imageView;
            ImageView selectedView;
            ImageView deleteView;
        }
    }

    /**
     * 删除设备
     *
     * @param deviceItem
     */
    private void deleteDevice(final DeviceItem deviceItem) {
        // The overlay stays up until one of the callbacks below hides it.
        loadingView.setVisibility(View.VISIBLE);

        // 获取服务器的绑定设备列表，找到该bindNumber对应的DeviceInfo
        DeviceHttpClient.getInstance(app).searchDevices(Integer.valueOf(app.userInfo.userId), 0, new HttpResultListener.HttpSearchDeviceListener() {
            @Override
            public void fail(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void success(List<DeviceInfo> data) {
                boolean hasSameDevice = false;
                DeviceInfo newDeviceInfo = null;
                // Bind numbers are matched ignoring case. If several match, the last one supplies
                // the `deviceId`.
                for (DeviceInfo deviceInfo : data) {
                    if (deviceInfo.getBindNumber().equalsIgnoreCase(deviceItem.bindNumber)) {
                        hasSameDevice = true;
                        newDeviceInfo = deviceInfo;
                    }
                }

                // The server unbind runs only when a match was found. Otherwise the else branch
                // removes the item locally only.
                if (data.size() > 0 && hasSameDevice) {
                    if (!TextUtils.isEmpty(app.userInfo.userId)) {
                        final DeviceInfo item = newDeviceInfo;
                        // 调用解绑定接口，并更新列表
                        DeviceHttpClient.getInstance(app).unbindDevice(Integer.valueOf(app.userInfo.userId), newDeviceInfo.deviceId, 1,
                                new HttpResultListener.HttpUnBindingDeviceListener() {
                                    @Override
                                    public void fail(String msg) {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        loadingView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void success() {
                                        Toast.makeText(context, "删除设备成功", Toast.LENGTH_SHORT).show();

                                        loadingView.setVisibility(View.GONE);

                                        // The item is removed by object identity, and
                                        // `notifyDataSetChanged` redraws the rows.
                                        devices.remove(deviceItem);
                                        adapter.notifyDataSetChanged();

                                        // 本地数据库也解绑该记录
                                        DatabaseManager.getInstance(context).updateDeviceBinding(app.userInfo.userName, app.userInfo.userId, "",
                                                "", "", "", true, 0, item.getBindNumber(), 10000, "", "", "我的爱车", "", "", "0");
                                    }

                                });
                    } else {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 服务器上已无该设备，仅在本地删除该记录
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(context, "删除设备成功", Toast.LENGTH_SHORT).show();
                    loadingView.setVisibility(View.GONE);

                    devices.remove(deviceItem);
                    adapter.notifyDataSetChanged();
                    // 本地数据库也解绑该记录
                    DatabaseManager.getInstance(context).updateDeviceBinding(app.userInfo.userName, app.userInfo.userId, "", "", "", "", true, 0,
                            deviceItem.bindNumber, 10000, "", "", "我的爱车", "", "", "0");
                }
            }
        });
    }

    /**
     * Appends a kind 0 row at the end. `loadDevices` and `refreshDevices` clear `devices`, so any
     * earlier add row is lost when they run afterwards.
     */
    public void addNewCarEntry() {
        DeviceItem item = new DeviceItem();
        item.title = "新加";
        item.kind = 0;
        if (devices != null) {
            devices.add(item);
        }
    }

    /**
     * A single list entry. It defaults to kind 1, device type 1 and the default nickname.
     */
    class DeviceItem {
        public String title;
        public String bindNumber;
        public String iccid;
        public String note;
        public int kind = 1;
        public int deviceType = 1;

        public String imei;
        public String btMac;
        public String version;
        public String loginId;

        public String userName;
        public String nickname = "我的爱车";

    }

    /**
     * Takes effect the next time rows are bound, because `getView` reads it for each kind 1 row.
     */
    public void setShowAddress(boolean showAddress) {
        this.showAddress = showAddress;
    }

    /**
     * 刷新列表
     */
    public void refreshDevices() {
        // Like `loadDevices`, but it resets `lastBindNumber` first, also reads `login_id` and
        // `user_name`, and refreshes the existing adapter instead of setting it.
        ArrayList<HashMap<String, String>> datas = DatabaseManager.getInstance(context).query("user_message", "user_name",
                app.userInfo.userName, "bind_device_number", null);

        devices.clear();
        lastBindNumber = null;
        app.userInfo.btMacs.clear();

        DeviceItem item = null;
        for (int i = 0; i < datas.size(); i++) {
            String bindNumberString = datas.get(i).get("bind_device_number");
            if (!TextUtils.isEmpty(bindNumberString)) {
                item = new DeviceItem();
                item.bindNumber = bindNumberString;

                String deviceTypeString = datas.get(i).get("device_type");
                if (!TextUtils.isEmpty(deviceTypeString)) {
                    item.deviceType = Integer.valueOf(deviceTypeString);
                }
                item.iccid = datas.get(i).get("device_iccid");
                item.imei = datas.get(i).get("device_imei");

                item.btMac = datas.get(i).get("bt_mac");
                item.nickname = datas.get(i).get("device_nike");
                item.version = datas.get(i).get("device_version");

                item.loginId = datas.get(i).get("login_id");
                item.userName = datas.get(i).get("user_name");

                if (!TextUtils.isEmpty(item.btMac)) {
                    app.userInfo.btMacs.add(item.btMac);
                }

                if (lastBindNumber == null || !(lastBindNumber.equalsIgnoreCase(item.bindNumber))) {
                    devices.add(item);
                    lastBindNumber = item.bindNumber;
                }
            }
        }

        if (adapter == null) {
            adapter = new DeviceAdapter();
        }
        // Any add row is dropped by the clear above, so the caller must call `addNewCarEntry`
        // again if it is wanted.
        adapter.notifyDataSetChanged();
    }
}
