package com.mellaro.shared;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Patterns;

import com.mellaro.shared.configuration.QSCtl;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, the device protocol and the touch handlers. IP addresses
 * held in an int keep their first octet in the low byte.
 */
public class Utils {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern MAC = Pattern.compile(
            "[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}");

    /** Sleeps, swallowing an interrupt: it is called inside Runnables. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public static boolean supportOsVersion(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean hasJellyBean() {
        return supportOsVersion(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static String bytesToIPString(byte[] bytes) {
        return (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
    }

    /** Little-endian. */
    public static int bytesToInt(byte[] bytes, int offset) {
        return ByteUtils.bytesToInt(bytes, offset);
    }

    public static byte[] intToIPAddress(int value) {
        return ByteUtils.intToBytes(value);
    }

    public static String intToIPString(int value) {
        return bytesToIPString(intToIPAddress(value));
    }

    /** A device name as the discovery reply carries it: the hex of its UTF-8 bytes. */
    public static String decodeString(String hex) {
        byte[] bytes = hexToBytes(hex);
        return bytes == null ? hex : new String(bytes, StandardCharsets.UTF_8);
    }

    public static InetAddress getWiFiAddress(Context context) throws IOException {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return InetAddress.getByAddress(intToIPAddress(manager.getConnectionInfo().getIpAddress()));
    }

    /** Null when the text is not an even run of hex digits. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        return ByteUtils.hexToBytes(hex);
    }

    public static String toHexString(byte[] bytes) {
        return ByteUtils.bytesToHex(bytes);
    }

    public static void zeroBytes(byte[] bytes) {
        ByteUtils.zero(bytes);
    }

    /** This phone's IPv4 address, "" when it has none. */
    public static String currentIP() {
        List<InetAddress> addresses = QSCtl.getNetworkInterfaceAddresses();
        return addresses.isEmpty() ? "" : addresses.get(0).getHostAddress();
    }

    /** True when both addresses lie in the same /24. */
    public static boolean isSameIPSection(String ip1, String ip2) {
        if (!isIPv4Address(ip1) || !isIPv4Address(ip2)) {
            return false;
        }
        return ip1.substring(0, ip1.lastIndexOf('.')).equals(ip2.substring(0, ip2.lastIndexOf('.')));
    }

    /** Any dotted quad, masks included. */
    public static boolean isIPv4Address(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /** Six hex pairs joined by ':' or '-'. */
    public static boolean isValidMACAddress(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }

    /** Two bytes, little-endian, as the HID reports carry coordinates. */
    public static void shortToBuffer(long value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
