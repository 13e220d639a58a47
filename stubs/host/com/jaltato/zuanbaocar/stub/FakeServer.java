/*
 * One synchronized handler serves every path on a loopback port that the system picks. Because the
 * add methods are synchronized too, test threads and request threads never change the maps at the
 * same time. Tokens enter the map only through login, so a token header maps to a user only after
 * a login, and only until expireTokens clears them all.
 */
package com.jaltato.zuanbaocar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the app's HTTP server, which can't be had here: a small local server on 127.0.0.1
 * that keeps accounts, devices, activations and firmware in memory and answers DeviceHttpClient's
 * and UpdateManage's requests in the JSON shapes the app reads ({Success, Message, Code, Result}).
 * Accounts, devices, activations and firmware are only added by the calls of the run or test that
 * set it up; activation is a paid entitlement and answers "未激活" for any serial not activated so.
 */
public class FakeServer {
    private final HttpServer server;
    private final Map<String, String[]> accounts = new HashMap<>();          // user -> {password, id}
    private final Map<String, String> tokens = new HashMap<>();              // token -> user id
    private final Map<String, List<JSONObject>> devices = new HashMap<>();   // user id -> devices
    private final Set<String> activated = new HashSet<>();
    private final Map<String, JSONObject> firmware = new HashMap<>();        // model -> newest
    private final Map<String, byte[]> files = new HashMap<>();

    public FakeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address the app's sp_server_url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int addAccount(String userName, String password) {
        int id = 1000 + accounts.size() + 1;
        accounts.put(userName, new String[]{password, String.valueOf(id)});
        devices.put(String.valueOf(id), new ArrayList<>());
        return id;
    }

    public synchronized void addDevice(String userName, String terminalId, String name, String imei, String type) {
        try {
            devices.get(accounts.get(userName)[1]).add(new JSONObject().put("TerminalId", terminalId)
                    .put("TerminalName", name).put("Terminal", imei).put("TerminalType", type)
                    .put("BindTime", "2026-01-01 08:00:00"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The terminal ids the server lists for the user. */
    public synchronized List<String> deviceIds(String userName) {
        List<String> ids = new ArrayList<>();
        for (JSONObject device : devices.get(accounts.get(userName)[1])) {
            ids.add(device.optString("TerminalId"));
        }
        return ids;
    }

    public synchronized void activate(String serial) {
        activated.add(serial);
    }

    /** Every token handed out so far stops being valid, as after a server-side logout. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized void addFirmware(String model, String version, byte[] data) {
        String name = model + "_" + version + ".ufw";
        files.put(name, data);
        try {
            firmware.put(model, new JSONObject().put("ota_version", version).put("url", url() + "files/" + name)
                    .put("size", data.length));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/files/")) {
                byte[] data = files.get(path.substring("/files/".length()));
                reply(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
                return;
            }
            JSONObject request = (path.equals("/api/login") || path.startsWith("/api/device")) && body.length > 0
                    ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            String userId = tokens.get(exchange.getRequestHeaders().getFirst("token"));
            JSONObject answer;
            switch (path) {
                case "/api/login":
                    answer = login(request);
                    break;
                case "/api/device/search":
                    answer = userId == null ? result(false, "登录已过期", 5, null)
                            : result(true, "", 0, new JSONArray(devices.get(userId)));
                    break;
                case "/api/device/unbind":
                    answer = userId == null ? result(false, "登录已过期", 5, null) : unbind(userId, request.optString("TerminalId"));
                    break;
                case "/api/device/activation":
                    answer = activated.contains(request.optString("Sn", null)) ? result(true, "已激活", 0, null)
                            : result(false, "未激活", 0, null);
                    break;
                case "/api/firmware":
                    answer = result(true, "", 0, firmware.get(query(exchange).get("model")));
                    break;
                case "/api/echo":
                    answer = result(true, "", 0, new JSONObject().put("method", exchange.getRequestMethod())
                            .put("query", new JSONObject(query(exchange)))
                            .put("token", exchange.getRequestHeaders().getFirst("token"))
                            .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                            .put("length", body.length)
                            .put("body", new String(body, StandardCharsets.UTF_8)));
                    break;
                default:
                    reply(exchange, 404, new byte[0]);
                    return;
            }
            reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        String[] account = accounts.get(request.optString("UserName"));
        if (account == null) {
            return result(false, "用户不存在", 1, null);
        }
        if (!account[0].equals(request.optString("Password"))) {
            return result(false, "密码错误", 2, null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account[1]);
        return result(true, "登录成功", 0, new JSONObject().put("Token", token).put("Id", Integer.parseInt(account[1])));
    }

    private JSONObject unbind(String userId, String terminalId) throws JSONException {
        List<JSONObject> list = devices.get(userId);
        for (JSONObject device : list) {
            if (device.optString("TerminalId").equalsIgnoreCase(terminalId)) {
                list.remove(device);
                return result(true, "解绑成功", 0, null);
            }
        }
        return result(false, "设备不存在", 3, null);
    }

    private static JSONObject result(boolean success, String message, int code, Object result) throws JSONException {
        return new JSONObject().put("Success", success).put("Message", message).put("Code", code)
                .put("Result", result == null ? JSONObject.NULL : result);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
