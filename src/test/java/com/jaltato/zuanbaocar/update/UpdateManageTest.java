/*
 * Tests the version comparison in UpdateManage and its check and download flow, using FakeServer's
 * firmware routes for model B2-001, which setUp writes into bleCTools. check() and download()
 * clear results, start the call, and wait for two results or one. They return "code:result"
 * strings in the order they arrived, so each expected string also fixes the order of the
 * callbacks.
 */
package com.jaltato.zuanbaocar.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.stub.FakeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManageTest {
    private FakeServer server;
    private PhoneApplication app;
    private UpdateManage manage;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        app.bleCTools.model = "B2-001";
        manage = UpdateManage.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionRule() {
        assertTrue(UpdateManage.isNewer("V1.0.12", "V1.0.9"));
        assertFalse(UpdateManage.isNewer("V1.0.9", "V1.0.12"));
        assertTrue(UpdateManage.isNewer("V1.1", "V1.0.99"));
        assertFalse(UpdateManage.isNewer("V1.0.12", "1.0.12"));
        assertFalse(UpdateManage.isNewer("V1.0", "V1.0.0"));
        assertFalse(UpdateManage.isNewer("V1.02", "V1.2"));
        assertTrue(UpdateManage.isNewer("V1.0.0.1", "V1.0"));
        assertTrue(UpdateManage.isNewer("V12345678901234567890", "V12345678901234567889"));
        assertTrue(UpdateManage.isNewer("V0.1", "default"));
        assertFalse(UpdateManage.isNewer("", "V1.0"));
    }

    @Test
    public void checkReportsCheckingThenNoneOfferedOrError() throws Exception {
        server.addFirmware("B2-001", "V1.0.12", new byte[]{1});
        app.spUtils.putString("sp_t_version", "V1.0.9");
        // A check first reports 2 with null, then 1 with the offered version, and keeps the offer
        // in updateJson. An equal installed version, or a model with no firmware, ends with 0
        // instead.
        assertEquals("[2:null, 1:V1.0.12]", check());
        assertEquals("V1.0.12", manage.updateJson.optString("ota_version"));

        app.spUtils.putString("sp_t_version", "V1.0.12");
        assertEquals("[2:null, 0:null]", check());
        app.spUtils.putString("sp_t_version", "V1.0.9");
        app.bleCTools.model = "B9-000";
        assertEquals("[2:null, 0:null]", check());

        // With the server stopped, the check still reports 2 first and then ends with -1 and some
        // message.
        server.stop();
        assertTrue(check().startsWith("[2:null, -1:"));
    }

    @Test
    public void downloadStoresTheOfferOrFails() throws Exception {
        // The last byte is set to 7, so a file that is cut short or only zero-filled fails the
        // byte comparison.
        byte[] data = new byte[3000];
        data[2999] = 7;
        server.addFirmware("B2-001", "V1.0.12", data);
        check();
        // The file is expected in an Update folder next to the external cache directory, named
        // after the offered version.
        String path = app.getExternalCacheDir().getParent() + "/Update/V1.0.12";
        assertEquals("[1:" + path + "]", download());
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        new File(path).delete();

        // Pointing the offer at a file the server lacks gives -1 with "下载失败" and leaves no file at
        // the path.
        manage.updateJson.put("url", server.url() + "files/missing.ufw");
        assertEquals("[-1:下载失败]", download());
        assertFalse(new File(path).exists());
    }

    private String check() throws InterruptedException {
        results.clear();
        manage.checkUpdate((type, result) -> results.add(type + ":" + result), 1);
        return await(2);
    }

    private String download() throws InterruptedException {
        results.clear();
        manage.startDownload((code, result) -> results.add(code + ":" + result), 1);
        return await(1);
    }

    private String await(int count) throws InterruptedException {
        TestEnv.await(() -> results.size() >= count);
        return results.toString();
    }
}
