package com.mellaro.shared.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.configuration.Version;
import com.mellaro.shared.stream.StreamClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's client of its cloud account service: sign-in, the account's device list, binding,
 * renaming, relayed connection and Wake-on-LAN requests. Each request is a JSON POST to
 * baseUrl + "api/<name>" (or to the custom cloud server the user typed) and each answer carries a
 * "code": 0 on success, otherwise the error the screens map (-100 too often, -104 no such account
 * or wrong password, -106 signed in elsewhere, -107 not activated, -109 session not valid).
 * -9999 stands for a network failure. Each device of the account's list carries its id, name, ip,
 * online, version, build, wol_mac, flags and last_seen (epoch ms). The account is kept in
 * SharedPreferences.
 */
public class AccountService {
    public static final int ERROR_NETWORK = -9999;
    private static final String[] DEFAULT_URLS = {"https://cloud.vendor.example/", "https://cloud2.vendor.example/"};
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    /** The default server that answered last; register and forgotten-password pages live there. */
    public static String baseUrl = DEFAULT_URLS[0];

    private static String accountId = "";
    private static String accountEmail = "";
    private static String token = "";
    private static long loginTime = 0;
    private static boolean skipLogin = false;
    private static boolean useCustomCloudServer = false;
    private static String customCloudServer = "";

    private static SharedPreferences preferences() {
        return Setting.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** Restores the saved account and hands it to the stream. */
    public static void load() {
        SharedPreferences sp = preferences();
        accountId = sp.getString("id", "");
        accountEmail = sp.getString("email", "");
        token = sp.getString("token", "");
        loginTime = sp.getLong("loginTime", 0);
        skipLogin = sp.getBoolean("skipLogin", false);
        useCustomCloudServer = sp.getBoolean("useCustom", false);
        customCloudServer = sp.getString("customServer", "");
        if (isAuthenticated()) {
            StreamClient.instance().setAccountInfo(accountId, token);
        }
    }

    private static void save() {
        preferences().edit()
                .putString("id", accountId)
                .putString("email", accountEmail)
                .putString("token", token)
                .putLong("loginTime", loginTime)
                .putBoolean("skipLogin", skipLogin)
                .putBoolean("useCustom", useCustomCloudServer)
                .putString("customServer", customCloudServer)
                .apply();
    }

    public static int login(String email, String password, List<DeviceInfo> devices) {
        JSONObject answer = post("login", fields("email", email, "password", password));
        int code = code(answer);
        if (code == 0) {
            accountId = answer.optString("account_id");
            accountEmail = email;
            token = answer.optString("token");
            loginTime = System.currentTimeMillis();
            save();
            StreamClient.instance().setAccountInfo(accountId, token);
            readDevices(answer, devices);
        }
        return code;
    }

    /** Fills the list with the account's devices; a session no longer valid signs out. */
    public static int refresh(List<DeviceInfo> devices) {
        JSONObject answer = post("devices", session());
        int code = code(answer);
        if (code == 0) {
            readDevices(answer, devices);
        } else if (code == -106 || code == -109) {
            logout();
        }
        return code;
    }

    public static void logout() {
        accountId = "";
        accountEmail = "";
        token = "";
        loginTime = 0;
        save();
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getAccountEmail() {
        return accountEmail;
    }

    /** Epoch milliseconds of the last sign-in. */
    public static long getAccountLoginTime() {
        return loginTime;
    }

    public static boolean isAuthenticated() {
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(token);
    }

    public static boolean isSkipLogin() {
        return skipLogin;
    }

    public static void setSkipLogin(boolean skip) {
        skipLogin = skip;
        save();
    }

    public static void setCustomCloudServerURL(boolean useCustom, String url) {
        useCustomCloudServer = useCustom;
        customCloudServer = url == null ? "" : url;
        save();
    }

    public static boolean isUseCustomCloudServer() {
        return useCustomCloudServer;
    }

    public static String getCustomCloudServer() {
        return customCloudServer;
    }

    /** Blocks until it knows which default server answers, and makes it baseUrl. */
    public static void testUrl() {
        for (String url : DEFAULT_URLS) {
            try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
                baseUrl = url;
                return;
            } catch (Exception ignored) {
            }
        }
    }

    public static int bind(DeviceInfo device) {
        JSONObject body = session();
        put(body, "id", device.id);
        put(body, "name", device.title);
        return code(post("bind", body));
    }

    public static int unbind(String id) {
        JSONObject body = session();
        put(body, "id", id);
        return code(post("unbind", body));
    }

    public static int rename(String id, String name) {
        JSONObject body = session();
        put(body, "id", id);
        put(body, "name", name);
        return code(post("rename", body));
    }

    /** Asks the service to have the device reach out to this phone. */
    public static int requestConnection(DeviceInfo device) {
        JSONObject body = session();
        put(body, "id", device.id);
        return code(post("connect", body));
    }

    /** Mode 0 wakes the device's own Wake-on-LAN target, mode 1 the MAC given. */
    public static int requestWOL(DeviceInfo device, int mode, String mac, short message) {
        JSONObject body = session();
        put(body, "id", device.id);
        put(body, "mode", mode);
        put(body, "mac", mac == null ? "" : mac);
        put(body, "message", message);
        return code(post("wol", body));
    }

    private static String server() {
        String url = useCustomCloudServer && !TextUtils.isEmpty(customCloudServer) ? customCloudServer : baseUrl;
        return url.endsWith("/") ? url : url + "/";
    }

    private static JSONObject session() {
        return fields("account_id", accountId, "token", token);
    }

    private static JSONObject fields(String... pairs) {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(body, pairs[i], pairs[i + 1]);
        }
        return body;
    }

    private static void put(JSONObject body, String name, Object value) {
        try {
            body.put(name, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The answer, or null when the service cannot be reached or answers no JSON. */
    private static JSONObject post(String name, JSONObject body) {
        Request request = new Request.Builder().url(server() + "api/" + name)
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return null;
        }
    }

    private static int code(JSONObject answer) {
        return answer == null ? ERROR_NETWORK : answer.optInt("code", ERROR_NETWORK);
    }

    private static void readDevices(JSONObject answer, List<DeviceInfo> devices) {
        JSONArray list = answer.optJSONArray("devices");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            DeviceInfo device = new DeviceInfo();
            device.id = item.optString("id");
            device.title = item.optString("name");
            device.ip = item.optString("ip");
            device.bip = device.ip;
            device.is_online = item.optBoolean("online");
            device.aid = accountId;
            device.version = Version.version(item.optString("version"));
            device.build = item.optLong("build");
            device.wol_mac = item.optString("wol_mac");
            device.flags = item.optLong("flags");
            // the screens read the last time seen in 100 ns ticks since the year 1
            device.timestamp = item.optLong("last_seen") * 10000L + 621355968000000000L;
            devices.add(device);
        }
    }
}
