/*
 * Opens the app's SQLite database through one shared helper and offers writes and reads on its two
 * tables. onCreate builds user_message (device rows per user) and login_history, then seeds row
 * _id 1 with only a nickname. updateDeviceBinding changes that seeded row when it gets no bind
 * number. saveDevice updates a row keyed by user name and bind number, or inserts one.
 * updateDeviceBinding only changes existing rows, and query returns matching rows as string maps.
 */
package com.jaltato.zuanbaocar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltato.zuanbaocar.bean.LoginHistory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's SQLite store: the user's devices in user_message (its row _id 1 is the default car)
 * and the login history.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static DatabaseManager instance;
    private final Context appContext;

    private DatabaseManager(Context appContext) {
        super(appContext, "zuanbaocar.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The helper is keyed on the application context, so activities passing themselves all
        // share one helper.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseManager(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every device column is TEXT except upload_interval, so device_type and state are stored
        // as decimal strings.
        db.execSQL("CREATE TABLE user_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, login_id TEXT,"
                + " bind_device_number TEXT, device_type TEXT, device_iccid TEXT, device_imei TEXT, bt_mac TEXT,"
                + " device_nike TEXT, device_version TEXT, latitude TEXT, longitude TEXT, upload_interval INTEGER,"
                + " state TEXT, device_status TEXT, device_select TEXT)");
        db.execSQL("CREATE TABLE login_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, password TEXT,"
                + " note TEXT, login_time INTEGER, login_type INTEGER)");
        ContentValues values = new ContentValues();
        // The seeded row has no user or bind number; SQL equality never matches NULL, so
        // saveDevice's where clause never selects it.
        values.put("_id", 1);
        values.put("device_nike", "我的爱车");
        db.insert("user_message", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertLoginHistory(LoginHistory history, int type) {
        ContentValues values = new ContentValues();
        values.put("user_name", history.userName);
        values.put("password", history.password);
        values.put("note", history.note);
        values.put("login_time", history.time);
        // The type argument goes to login_type beside the history's own fields.
        values.put("login_type", type);
        getWritableDatabase().insert("login_history", null, values);
    }

    /**
     * Mirrors a device the server lists: updates the user's row with that bind number, or adds
     * one. Null values and zero numbers leave a column as it is.
     */
    public void saveDevice(String userName, String loginId, String bindNumber, String iccid, String btMac,
                           String imei, boolean selected, int deviceType, int state) {
        ContentValues values = new ContentValues();
        putIfSet(values, "user_name", userName);
        putIfSet(values, "login_id", loginId);
        putIfSet(values, "bind_device_number", bindNumber);
        putIfSet(values, "device_iccid", iccid);
        putIfSet(values, "bt_mac", btMac);
        putIfSet(values, "device_imei", imei);
        if (selected) {
            values.put("device_select", "1");
        }
        // Zero or negative type and state count as unset and keep the column as it is.
        if (deviceType > 0) {
            values.put("device_type", String.valueOf(deviceType));
        }
        if (state > 0) {
            values.put("state", String.valueOf(state));
        }
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null user name or bind number into the text "null", which matches
        // only rows holding that text.
        String[] args = {String.valueOf(userName), String.valueOf(bindNumber)};
        // It updates first and inserts only when no row matched. The same values are used, so an
        // inserted row lacks every column passed as null or zero.
        if (db.update("user_message", values, "user_name=? and bind_device_number=?", args) == 0) {
            db.insert("user_message", null, values);
        }
    }

    /**
     * Updates the user's rows bound under {@code bindNumber}, or the default row when it is null.
     * Null values leave a column as it is, "" clears it; {@code unbind} clears the bind number;
     * {@code selected} "1" marks the current device.
     */
    public void updateDeviceBinding(String userName, String loginId, String iccid, String latitude, String longitude,
                                    String imei, boolean unbind, int deviceType, String bindNumber, int uploadInterval,
                                    String btMac, String version, String nickname, String state, String status,
                                    String selected) {
        ContentValues values = new ContentValues();
        putIfSet(values, "user_name", userName);
        putIfSet(values, "login_id", loginId);
        putIfSet(values, "device_iccid", iccid);
        putIfSet(values, "latitude", latitude);
        putIfSet(values, "longitude", longitude);
        putIfSet(values, "device_imei", imei);
        // putNull writes SQL NULL, unlike putIfSet, which leaves a column alone when given null.
        if (unbind) {
            values.putNull("bind_device_number");
        }
        if (deviceType > 0) {
            values.put("device_type", String.valueOf(deviceType));
        }
        // Always written, so callers pass the current interval; 0 overwrites it.
        values.put("upload_interval", uploadInterval);
        putIfSet(values, "bt_mac", btMac);
        putIfSet(values, "device_version", version);
        putIfSet(values, "device_nike", nickname);
        putIfSet(values, "state", state);
        putIfSet(values, "device_status", status);
        putIfSet(values, "device_select", selected);
        // A null bind number targets row _id 1 whatever its user. Otherwise only that user's rows
        // with this bind number change, and with unbind the same update clears the number it
        // matched on.
        if (bindNumber == null) {
            getWritableDatabase().update("user_message", values, "_id=1", null);
        } else {
            // There is no insert here: when no row matches, nothing is written.
            getWritableDatabase().update("user_message", values, "user_name=? and bind_device_number=?",
                    new String[]{String.valueOf(userName), bindNumber});
        }
    }

    public void deleteRecords(String table, String where, String[] args) {
        getWritableDatabase().delete(table, where, args);
    }

    /** The rows of {@code table} whose {@code column} equals {@code value}, every column as text. */
    public ArrayList<HashMap<String, String>> query(String table, String column, String value, String orderBy, String limit) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // column is joined into the selection text while value is bound as an argument, and a null
        // value becomes the text "null". orderBy and limit pass through as SQL text, for example
        // "1".
        try (Cursor cursor = getReadableDatabase().query(table, null, column + "=?", new String[]{String.valueOf(value)},
                null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns text for INTEGER columns as well, and null for NULL cells.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        // Only null is skipped; an empty string is written and clears the column.
        if (value != null) {
            values.put(column, value);
        }
    }
}
