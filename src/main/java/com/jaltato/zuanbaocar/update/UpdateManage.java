package com.jaltato.zuanbaocar.update;

import android.content.Context;

import org.json.JSONObject;

/** SKELETON */
public class UpdateManage {
    private static UpdateManage instance;
    public JSONObject updateJson;

    public interface UPdateChekLissenner {
        void updateChekResult(int type, String result);
    }

    public interface UPdateLissenner {
        void updateState(int code, String result);
    }

    public static synchronized UpdateManage getInstance(Context context) {
        if (instance == null) instance = new UpdateManage();
        return instance;
    }

    public void checkUpdate(UPdateChekLissenner listener, int type) { }

    public void startDownload(UPdateLissenner listener, int type) { }
}
