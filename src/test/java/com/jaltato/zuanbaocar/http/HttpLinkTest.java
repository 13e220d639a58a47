/*
 * Checks HttpLink against the FakeServer route /api/echo, which returns the method, query, token
 * header, content type, body length and body inside Result, so each assertion reads back what the
 * client sent. A single callback puts every asynchronous outcome into the shared replies list and
 * asserts that it runs on the main looper. next() waits for the oldest entry and unwraps it. The
 * two tests run requests one at a time and consume each reply before they send the next request,
 * so positions in the list never get mixed up.
 */
package com.jaltato.zuanbaocar.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jaltato.zuanbaocar.TestEnv;
import com.jaltato.zuanbaocar.stub.FakeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpLinkTest {
    private FakeServer server;
    private HttpLink link;
    /**
     * Holds success payloads and failure strings in the order they arrive. Failure strings are the
     * message followed directly by the code. next() and the inline waits always remove from the
     * front.
     */
    private final List<Object> replies = new ArrayList<>();

    private final HttpLink.ReqCallBack<Object> callback = new HttpLink.ReqCallBack<Object>() {
        @Override
        public void onReqSuccess(Object data) {
            // Every result must come back on the main thread; a delivery from a worker thread
            // trips this assertion.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            replies.add(data);
        }

        @Override
        public void onReqFailed(String errorMsg, int code) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            // No separator goes between message and code: "服务器错误" with 404 gives "服务器错误404", the
            // exact form the assertions compare.
            replies.add(errorMsg + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        link = HttpLink.getInstance(TestEnv.app());
    }

    @After
    public void tearDown() {
        // The first test switches the media type index to 3, so it is put back to 0 here for later
        // requests through the same HttpLink instance.
        link.setMediaTypeIndex(0);
        server.stop();
    }

    /**
     * Casts the reply to String, so it only fits text replies; a download's File reply is checked
     * inline instead.
     */
    private JSONObject next() throws Exception {
        TestEnv.await(() -> !replies.isEmpty());
        return new JSONObject((String) replies.remove(0)).getJSONObject("Result");
    }

    @Test
    public void requestsReachTheServerWithTokenAndBodyType() throws Exception {
        // Two tokens are stored under indexes 0 and 1, and the last argument of request picks one:
        // the GET passing 1 carries "user" and the POST passing 0 carries "before".
        link.setToken("before", 0);
        link.setToken("user", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b&c");
        // Method 0 with params is expected to be a GET whose query decodes back to "a b&c", so the
        // space and ampersand must arrive encoded.
        link.request(server.url() + "api/echo", 0, null, params, 1, callback);
        JSONObject get = next();
        assertEquals("GET", get.getString("method"));
        assertEquals("a b&c", get.getJSONObject("query").getString("q"));
        assertEquals("user", get.getString("token"));

        // Index 3 is expected to label the string body text/plain; index 0 later gives
        // application/json for the sync POST.
        link.setMediaTypeIndex(3);
        link.request(server.url() + "api/echo", 1, "hello", null, 0, callback);
        JSONObject post = next();
        assertEquals("hello", post.getString("body"));
        assertEquals("before", post.getString("token"));
        assertTrue(post.getString("type").startsWith("text/plain"));

        // The URL already holds x=1 and no params are passed; the query is expected to keep x.
        link.request(server.url() + "api/echo?x=1", 3, null, null, 1, callback);
        assertEquals("1", next().getJSONObject("query").getString("x"));

        // The unknown path makes the server answer 404 with an empty body, which reaches
        // onReqFailed as "服务器错误" plus the status.
        link.request(server.url() + "missing", 1, "{}", null, 0, callback);
        TestEnv.await(() -> !replies.isEmpty());
        assertEquals("服务器错误404", replies.remove(0));

        // requestPostSync returns its answer directly, so it runs on a worker thread and writes
        // into the array; join makes the results visible before the checks. A 404 is expected to
        // yield null.
        String[] sync = new String[2];
        Thread worker = new Thread(() -> {
            sync[0] = link.requestPostSync(server.url() + "api/echo", "{\"a\":1}", 0);
            sync[1] = link.requestPostSync(server.url() + "missing", "{}", 0);
        });
        worker.start();
        worker.join();
        assertTrue(new JSONObject(sync[0]).getJSONObject("Result").getString("type").startsWith("application/json"));
        assertNull(sync[1]);
    }

    @Test
    public void filesGoUpAndComeDown() throws Exception {
        File file = new File(TestEnv.app().getCacheDir(), "up.bin");
        // Writes 1234 zero bytes; the echoed length of 1234 shows uploadFile sends the file
        // content as the whole request body.
        Files.write(file.toPath(), new byte[1234]);
        link.uploadFile(server.url() + "api/echo", file, 1, callback);
        assertEquals(1234, next().getInt("length"));

        // A map mixing a String and a File is expected to go out as multipart/form-data, with the
        // map key as the part name and the file's own name as filename.
        HashMap<String, Object> parts = new HashMap<>();
        parts.put("name", "car");
        parts.put("file", file);
        link.uploadFiles(server.url() + "api/echo", parts, 1, callback);
        JSONObject multipart = next();
        assertTrue(multipart.getString("type").startsWith("multipart/form-data"));
        assertTrue(multipart.getString("body").contains("name=\"file\"; filename=\"up.bin\""));

        // Stores the bytes under files/B2-001_V2.ufw (model, underscore, version, .ufw), the path
        // the download below requests.
        server.addFirmware("B2-001", "V2", new byte[]{1, 2, 3});
        File target = new File(TestEnv.app().getCacheDir(), "down.bin");
        link.downloadFile(server.url() + "files/B2-001_V2.ufw", target.getPath(), callback);
        TestEnv.await(() -> !replies.isEmpty());
        // A successful download delivers the target File object itself, so it is compared by
        // equals rather than through next().
        assertEquals(target, replies.remove(0));
        assertEquals(3, target.length());

        File absent = new File(TestEnv.app().getCacheDir(), "absent.bin");
        link.downloadFile(server.url() + "files/none", absent.getPath(), callback);
        TestEnv.await(() -> !replies.isEmpty());
        assertEquals("下载失败404", replies.remove(0));
        // After a 404, nothing may be left at the target path.
        assertTrue(!absent.exists());

        // The connection drops after 10 of 4096 bytes: no partial file is kept.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads request header lines up to the blank line, then sends a 200 header that
            // promises 4096 bytes but writes only 10; leaving try-with-resources closes the socket
            // mid-body.
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n0123456789".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            File partial = new File(TestEnv.app().getCacheDir(), "partial.bin");
            link.downloadFile("http://127.0.0.1:" + cut.getLocalPort() + "/f", partial.getPath(), callback);
            TestEnv.await(() -> !replies.isEmpty());
            // The code in the failure is 200, the status the socket sent, even though the body
            // came up short.
            assertEquals("下载失败200", replies.remove(0));
            assertFalse(partial.exists());
        }
    }
}
