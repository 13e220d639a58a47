package com.jaltato.zuanbaocar.update;

import android.content.Context;
import android.text.TextUtils;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.http.DeviceHttpClient;
import com.jaltato.zuanbaocar.http.HttpLink;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * Asks the server for the newest firmware of the connected vehicle's model, compares it with the
 * device's version (preference sp_t_version) and downloads it.
 */
public class UpdateManage {
    private static UpdateManage instance;
    private final PhoneApplication app;
    /** The offered firmware (ota_version, url, size), set when checkUpdate reports 1. */
    public JSONObject updateJson;

    public interface UPdateChekLissenner {
        /** 0 no update, 1 update offered, 2 checking, anything else an error (result: its text). */
        void updateChekResult(int type, String result);
    }

    public interface UPdateLissenner {
        /** 1 downloaded (result: the file's path), -1 failed. */
        void updateState(int code, String result);
    }

    private UpdateManage(PhoneApplication app) {
        this.app = app;
    }

    public static synchronized UpdateManage getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new UpdateManage((PhoneApplication) context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports 2, then asks the server for model GetDevices()'s newest firmware and reports 0, 1
     * (updateJson holds it) or -1 on the main thread. type is the firmware kind; the box has one.
     */
    public void checkUpdate(final UPdateChekLissenner listener, int type) {
        listener.updateChekResult(2, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("model", app.GetDevices());
        String url = DeviceHttpClient.getInstance(app).getServer() + "api/firmware";
        HttpLink.getInstance(app).request(url, 0, null, params, 1, new HttpLink.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String data) {
                JSONObject reply;
                try {
                    reply = new JSONObject(data);
                } catch (JSONException e) {
                    listener.updateChekResult(-1, data);
                    return;
                }
                if (!reply.optBoolean("Success")) {
                    listener.updateChekResult(-1, reply.optString("Message"));
                    return;
                }
                JSONObject result = reply.optJSONObject("Result");
                String device = app.spUtils.getString("sp_t_version", "default");
                if (result == null || !isNewer(result.optString("ota_version"), device)) {
                    listener.updateChekResult(0, null);
                } else {
                    updateJson = result;
                    listener.updateChekResult(1, result.optString("ota_version"));
                }
            }

            @Override
            public void onReqFailed(String errorMsg, int code) {
                listener.updateChekResult(-1, errorMsg);
            }
        });
    }

    /**
     * Downloads updateJson's firmware to the parent of externalCacheDir + "/Update/" + ota_version
     * and reports 1 with its path, or -1, on the main thread. type as in checkUpdate.
     */
    public void startDownload(final UPdateLissenner listener, int type) {
        final JSONObject offer = updateJson;
        if (offer == null) {
            listener.updateState(-1, "没有可下载的更新");
            return;
        }
        final File file = new File(app.getExternalCacheDir().getParent() + "/Update/"
                + offer.optString("ota_version"));
        file.getParentFile().mkdirs();
        HttpLink.getInstance(app).downloadFile(offer.optString("url"), file.getPath(),
                new HttpLink.ReqCallBack<File>() {
                    @Override
                    public void onReqSuccess(File data) {
                        listener.updateState(1, data.getPath());
                    }

                    @Override
                    public void onReqFailed(String errorMsg, int code) {
                        file.delete();
                        listener.updateState(-1, errorMsg);
                    }
                });
    }

    /**
     * Whether offered is newer than device: their numeric parts (split at dots and letters)
     * compared in turn, missing ones as 0. An empty or "default" device version is older than any.
     */
    static boolean isNewer(String offered, String device) {
        if (TextUtils.isEmpty(offered)) {
            return false;
        }
        if (TextUtils.isEmpty(device) || device.equals("default")) {
            return true;
        }
        String[] a = numbers(offered);
        String[] b = numbers(device);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            // Without leading zeros, a longer number is the bigger one; equal lengths compare as text.
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) {
                return c > 0;
            }
        }
        return false;
    }

    /** The numeric parts of a version, without leading zeros ("0" stays "0"). */
    private static String[] numbers(String version) {
        String[] parts = version.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].isEmpty() ? "0" : parts[i].replaceFirst("^0+(?=.)", "");
        }
        return parts;
    }
}
