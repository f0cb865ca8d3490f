/*
 * Stand-in for the cloud account service (see shared/stand-ins.md, section 3): a sign-in
 * service is not rebuilt, so this is a plain HTTP server on 127.0.0.1 that answers
 * AccountService's JSON requests from its own state. Accounts come from stubs/accounts.txt;
 * devices appear under an account when the app binds them and leave when it unbinds; the device
 * list reports each with the address and online state of its FakeDevice. A new sign-in to an
 * account ends its earlier session (-106); a token never issued is not valid (-109).
 */
package com.mellaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer implements Closeable {
    public static final int TOO_OFTEN = -100, NO_SUCH_ACCOUNT = -104, LOCKED = -105, SIGNED_IN_ELSEWHERE = -106,
            NOT_ACTIVATED = -107, SESSION_NOT_VALID = -109, NO_SUCH_DEVICE = -110;
    private static final int MAX_FAILED_LOGINS = 5;

    private static final class Account {
        String id, email, password, state, token = "";
        int failedLogins;
        final Map<String, String> devices = new LinkedHashMap<>(); // device id -> name
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> pastTokens = new HashMap<>();
    private final List<FakeDevice> deviceStandIns = new ArrayList<>();
    private final HttpServer server;

    public CloudServer(FakeDevice... devices) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "accounts.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Account a = new Account();
            a.email = f[0];
            a.password = f[1];
            a.state = f[2];
            a.id = "acc" + Integer.toHexString(a.email.hashCode() & 0xfffffff);
            accounts.put(a.email, a);
        }
        deviceStandIns.addAll(List.of(devices));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** The address to type as the custom cloud server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The device ids bound to the account of that e-mail. */
    public synchronized List<String> boundDevices(String email) {
        return new ArrayList<>(accounts.get(email).devices.keySet());
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String path = exchange.getRequestURI().getPath();
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject answer = answer(path.substring(path.lastIndexOf('/') + 1), request);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = "{\"code\":-101}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String name, JSONObject request) throws Exception {
        if (name.equals("login")) {
            return login(request.optString("email"), request.optString("password"));
        }
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.id.equals(request.optString("account_id")) && !a.token.isEmpty() && a.token.equals(request.optString("token"))) {
                account = a;
            }
        }
        if (account == null) {
            return code(pastTokens.containsKey(request.optString("token")) ? SIGNED_IN_ELSEWHERE : SESSION_NOT_VALID);
        }
        String id = request.optString("id");
        switch (name) {
            case "devices":
                return withDevices(code(0), account);
            case "bind":
                account.devices.put(id, request.optString("name"));
                return code(0);
            case "unbind":
                return code(account.devices.remove(id) == null ? NO_SUCH_DEVICE : 0);
            default:
                break;
        }
        FakeDevice device = device(id);
        if (!account.devices.containsKey(id) || device == null) {
            return code(NO_SUCH_DEVICE);
        }
        switch (name) {
            case "rename":
                account.devices.put(id, request.optString("name"));
                device.name = request.optString("name");
                return code(0);
            case "connect":
                return code(tellDevice(device, "connect " + account.id));
            case "wol": {
                String mac = request.optString("mac");
                return code(tellDevice(device, "wol " + request.optInt("mode") + " " + (mac.isEmpty() ? "-" : mac)));
            }
            default:
                return code(-101);
        }
    }

    private JSONObject login(String email, String password) throws Exception {
        Account a = accounts.get(email);
        if (a == null) {
            return code(NO_SUCH_ACCOUNT);
        }
        if (a.failedLogins >= MAX_FAILED_LOGINS) {
            return code(TOO_OFTEN);
        }
        if (!a.password.equals(password)) {
            a.failedLogins++;
            return code(NO_SUCH_ACCOUNT);
        }
        a.failedLogins = 0;
        if (a.state.equals("inactive")) {
            return code(NOT_ACTIVATED);
        }
        if (a.state.equals("locked")) {
            return code(LOCKED);
        }
        if (!a.token.isEmpty()) {
            pastTokens.put(a.token, a);
        }
        a.token = UUID.randomUUID().toString();
        return withDevices(code(0).put("account_id", a.id).put("token", a.token), a);
    }

    private JSONObject withDevices(JSONObject answer, Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> entry : account.devices.entrySet()) {
            FakeDevice device = device(entry.getKey());
            JSONObject item = new JSONObject().put("id", entry.getKey()).put("name", entry.getValue());
            if (device != null) {
                item.put("ip", device.ip).put("online", device.isRunning()).put("version", device.version)
                        .put("build", device.build).put("wol_mac", device.wolMac).put("flags", device.flags())
                        .put("last_seen", device.isRunning() ? System.currentTimeMillis() : 0);
            }
            list.put(item);
        }
        return answer.put("devices", list);
    }

    private FakeDevice device(String id) {
        for (FakeDevice device : deviceStandIns) {
            if (device.id.equals(id)) {
                return device;
            }
        }
        return null;
    }

    /** Hands a request to the device over its stream link port; 0 when it got there. */
    private static int tellDevice(FakeDevice device, String line) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(device.ip, FakeDevice.STREAM_PORT), 2000);
            FakeDevice.send(socket.getOutputStream(), line);
            return 0;
        } catch (IOException e) {
            return -9999;
        }
    }

    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("code", code);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
