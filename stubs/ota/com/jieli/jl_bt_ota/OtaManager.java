/*
 * Stand-in for the OTA SDK (com.jieli.jl_bt_ota), which is not served: its upgrade manager.
 * The real SDK sends the firmware file to the box over BLE. This one, like the SDK, runs the upgrade
 * on its own thread: it reads the file (verify, progress type 0) and walks it block by block
 * (upgrade, progress type 1). There is no box behind it, so the blocks go nowhere.
 */
package com.jieli.jl_bt_ota;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OtaManager {
    /** Error code of a firmware file that is missing, empty or unreadable. */
    public static final int ERROR_FILE = 16385;
    private static final int BLOCK = 512;

    private Thread worker;

    /** What to flash. */
    public static class Config {
        private String filePath;

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    /** Starts flashing config's file; the callback is called on the upgrade's thread. */
    public synchronized void startOTA(Config config, IUpgradeCallback callback) {
        final String path = config.getFilePath();
        worker = new Thread(() -> upgrade(path, callback), "ota-upgrade");
        worker.start();
    }

    /** Stops a running upgrade (it reports onCancelOTA). */
    public synchronized void release() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void upgrade(String path, IUpgradeCallback callback) {
        callback.onStartOTA();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || file.length() == 0) {
            callback.onError(new BaseError(ERROR_FILE, "firmware file missing or empty: " + path));
            return;
        }
        byte[] data;
        try {
            data = verify(file, callback);
        } catch (IOException e) {
            callback.onError(new BaseError(ERROR_FILE, "firmware file unreadable: " + e.getMessage()));
            return;
        }
        int last = -1;
        for (int sent = 0; sent < data.length; ) {
            if (Thread.currentThread().isInterrupted()) {
                callback.onCancelOTA();
                return;
            }
            sent += Math.min(BLOCK, data.length - sent);
            last = report(callback, 1, sent, data.length, last);
        }
        callback.onStopOTA();
    }

    /** Reads the whole file, reporting type 0 progress by the bytes read. */
    private static byte[] verify(File file, IUpgradeCallback callback) throws IOException {
        long total = file.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) total);
        byte[] buffer = new byte[BLOCK];
        int last = -1;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                last = report(callback, 0, out.size(), total, last);
            }
        }
        return out.toByteArray();
    }

    /** Reports the percentage of done/total when it changed from last; returns it. */
    private static int report(IUpgradeCallback callback, int type, long done, long total, int last) {
        int percent = (int) (done * 100 / total);
        if (percent != last) {
            callback.onProgress(type, percent);
        }
        return percent;
    }
}
