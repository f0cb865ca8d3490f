/*
 * Holds one device's identity, addresses and settings, filled from discovery or from saved
 * preferences. clone copies another record wholesale, and merge copies only the fields the
 * incoming record's online state speaks for. Ordering, equality and hashing all depend on the id
 * and on whether info is set, so these agree with one another. save and load keep the current
 * device under fixed "currentDevice." preference keys. getConnectivityIP picks whichever of ip or
 * apip lies on a local IPv4 subnet.
 */
package com.mellaro.shared.configuration;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.Utils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;

public class DeviceInfo implements Comparable<DeviceInfo> {
    public String title;
    public String id;
    public String host;
    public String ip;
    public String bssid;
    public String ssid;
    /**
     * Each address array is 28 bytes; clone and merge copy into these arrays in place, using the
     * source array's length.
     */
    public byte[] addr = new byte[28];
    public byte[] laddr = new byte[28];
    public byte[] laddr6 = new byte[28];
    public byte ipv4_nat_type = 0;
    public byte ipv6_nat_type = 0;
    public byte[] raddr = new byte[28];
    public byte[] raddr6 = new byte[28];
    public String apbssid;
    public String apssid;
    public String apip;
    public String bip;
    public boolean is_online;
    public boolean secured;
    public boolean bridged;
    public int channel;
    public String model;
    public long timestamp;
    /**
     * May hold a BluetoothDevice, which BLEClient casts it to and which makes getConnectivityIP
     * return an empty string.
     */
    public Object info;
    public long build;
    public long flags;
    public int hid_speed;
    public int hdmi_width;
    public int hdmi_height;
    public boolean is_usb;
    public boolean is_hid;
    public String aid;
    public String wol_mac;
    public int wol_port;
    public int apiLevel;
    public String passcode;
    public String apPassword;
    public boolean wireguard;
    public boolean auto_disable_hotspot;
    public int battery;
    /**
     * Replaced by reference in clone, so two records can share one Version object.
     */
    public Version version = new Version();
    public String countryCode;

    public DeviceInfo() {
        // Starts every record in the invalid state, with id and title empty.
        setInvalid();
    }

    public boolean isValid() {
        // Fails after setInvalid, since id and title are empty; ip must also be non-empty.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(ip);
    }

    /**
     * Copies under this object's lock, but the source record is read without its own lock.
     */
    public void clone(DeviceInfo device) {
        synchronized(this) {
            if (!TextUtils.equals(id, device.id))
                id = device.id;
            if (!TextUtils.equals(title, device.title))
                title = device.title;
            if (!TextUtils.equals(host, device.host))
                host = device.host;
            // An empty incoming ip leaves the current one in place, while other strings are copied
            // even when null or empty.
            if (!TextUtils.isEmpty(device.ip))
                ip = device.ip;
            if (!TextUtils.equals(model, device.model))
                model = device.model;
            is_online = device.is_online;
            ipv4_nat_type = device.ipv4_nat_type;
            ipv6_nat_type = device.ipv6_nat_type;
            // Copying into the existing arrays keeps the 28-byte arrays owned by this record; a
            // source array longer than 28 bytes would not fit.
            ByteUtils.copyBytes(addr, 0, device.addr, 0, device.addr.length);
            ByteUtils.copyBytes(laddr, 0, device.laddr, 0, device.laddr.length);
            ByteUtils.copyBytes(laddr6, 0, device.laddr6, 0, device.laddr6.length);
            ByteUtils.copyBytes(raddr, 0, device.raddr, 0, device.raddr.length);
            ByteUtils.copyBytes(raddr6, 0, device.raddr6, 0, device.raddr6.length);
            bip = device.bip;
            version = device.version;
            battery = device.battery;
            apiLevel = device.apiLevel;
            timestamp = device.timestamp;
            countryCode = device.countryCode;
            channel = device.channel;
            passcode = device.passcode;
            apPassword = device.apPassword;
            apbssid = device.apbssid;
            ssid = device.ssid;
            apip = device.apip;
            bssid = device.bssid;
            bridged = device.bridged;
            secured = device.secured;
            build = device.build;
            hid_speed = device.hid_speed;
            hdmi_width = device.hdmi_width;
            hdmi_height = device.hdmi_height;
            is_usb = device.is_usb;
            is_hid = device.is_hid;
            aid = device.aid;
            wol_mac = device.wol_mac;
            wol_port = device.wol_port;
            flags = device.flags;
            auto_disable_hotspot = device.auto_disable_hotspot;
            wireguard = device.wireguard;
        }
    }

    /**
     * Resets identity, address strings and flags to fixed defaults and zeroes the address arrays;
     * fields such as ssid and model keep their values.
     */
    public void setInvalid() {
        synchronized(this) {
            id = "";
            title = "";
            ip = "127.1.1.1";
            bip = "127.1.1.1";
            apip = "127.0.0.1";
            secured = false;
            bridged = false;

            is_usb = false;
            is_hid = false;

            aid = "";
            apPassword = "";

            apssid = "";
            bssid = "";
            countryCode = "";
            host = "";
            passcode = "";
            ipv4_nat_type = 0;
            ipv6_nat_type = 0;
            Utils.zeroBytes(addr);
            Utils.zeroBytes(laddr);
            Utils.zeroBytes(laddr6);
            Utils.zeroBytes(raddr);
            Utils.zeroBytes(raddr6);
        }
    }

    /**
     * Of two instances that differ in whether info is set, the one with info sorts first.
     * Otherwise ids sort in descending order, and id must be non-null.
     */
    @Override
    public int compareTo(DeviceInfo another) {
        // An entry with info set, such as one backed by a Bluetooth device, sorts before one
        // without.
        if ((another.info == null) != (info == null))
            return info != null ? -1 : 1;
        // Ids sort in descending order: with ids "a" and "b", "b" comes first, because
        // "b".compareTo("a") is positive.
        return another.id.compareTo(id);
    }

    @Override
    public boolean equals(Object another) {
        // Two records are equal when they have the same id and both have, or both lack, info.
        if (another instanceof DeviceInfo)
            return ((DeviceInfo) another).compareTo(this) == 0;
        return super.equals(another);
    }

    @Override
    public int hashCode() {
        // Hashes the same two properties equals compares, so equal records have equal hashes.
        return Objects.hash(id, info == null);
    }

    public String getConnectivityIP(Context context) {
        // Bluetooth-backed devices have no IP to reach.
        if (info instanceof BluetoothDevice)
            return "";
        String localAddress = "";
        if (!TextUtils.isEmpty(localAddress))
            return bip;
        // Only IPv4 local addresses are compared; IPv6 ones are skipped.
        List<InetAddress> addresses = QSCtl.getNetworkInterfaceAddresses();
        String validAddress = "";
        for (InetAddress address : addresses) {
            if(address instanceof Inet6Address)
                continue;
            String addr = address.getHostAddress();
            int i = addr.lastIndexOf(".");
            if (i > -1)
                addr = addr.substring(0, i + 1);
            if (!TextUtils.isEmpty(ip) && ip.startsWith(addr))
                validAddress = ip;
            // Checked after ip, so when both lie on the same subnet apip is chosen.
            if (!TextUtils.isEmpty(apip) && apip.startsWith(addr))
                validAddress = apip;
            // The first local subnet that holds ip or apip decides; with none, ip is returned.
            if (!TextUtils.isEmpty(validAddress))
                break;
        }

        try {
            Utils.getWiFiAddress(context).toString().substring(1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With no matching subnet, the stored ip is returned even if it is the default.
        return TextUtils.isEmpty(validAddress) ? ip : validAddress;
    }

    /**
     * Only writes into the editor; the caller must commit or apply it, and addr is stored as a hex
     * string.
     */
    public void save(SharedPreferences.Editor editor) {
        String addr = Utils.toHexString(this.addr);
        editor.putString("currentDevice.name", id);
        editor.putString("currentDevice.title", title);
        editor.putString("currentDevice.host", host);
        editor.putString("currentDevice.bssid", bssid);
        editor.putString("currentDevice.ssid", ssid);
        editor.putString("currentDevice.ip", ip);
        editor.putString("currentDevice.addr", addr);
        editor.putString("currentDevice.apbssid", apbssid);
        editor.putString("currentDevice.apssid", apssid);
        editor.putString("currentDevice.apip", apip);
        editor.putString("currentDevice.passcode", passcode);
        editor.putString("currentDevice.apPassword", apPassword);
        editor.putString("currentDevice.bip", bip);
        editor.putString("currentDevice.model", model);
        editor.putString("currentDevice.countryCode", countryCode);
        editor.putBoolean("currentDevice.secured", secured);
        editor.putBoolean("currentDevice.bridged", bridged);
        editor.putLong("currentDevice.build", build);
        editor.putInt("currentDevice.version.major", version.major);
        editor.putInt("currentDevice.version.minor", version.minor);
        editor.putInt("currentDevice.version.build", version.build);
        editor.putInt("currentDevice.version.revision", version.revision);
        editor.putLong("currentDevice.flags", flags);
        editor.putInt("currentDevice.hid_speed", hid_speed);
        editor.putInt("currentDevice.hdmi_width", hdmi_width);
        editor.putInt("currentDevice.hdmi_height", hdmi_height);
        editor.putBoolean("currentDevice.is_usb", is_usb);
        editor.putBoolean("currentDevice.is_hid", is_hid);
        editor.putString("currentDevice.aid", aid);
        editor.putBoolean("currentDevice.wireguard", wireguard);
    }

    /**
     * Missing keys fall back to empty strings, false, zero, or a fixed default address for ip,
     * apip and bip.
     */
    public void load(SharedPreferences sp) {
        id = sp.getString("currentDevice.name", "");
        title = sp.getString("currentDevice.title", "");
        host = sp.getString("currentDevice.host", "");
        bssid = sp.getString("currentDevice.bssid", "");
        ssid = sp.getString("currentDevice.ssid", "");
        ip = sp.getString("currentDevice.ip", "127.1.1.1");
        String addr = sp.getString("currentDevice.addr", "");
        byte[] addrBytes = Utils.hexToBytes(addr);
        // A stored addr that does not decode to exactly 28 bytes is ignored, leaving addr
        // unchanged.
        if (addrBytes != null && addrBytes.length == this.addr.length)
            ByteUtils.copyBytes(this.addr, 0, addrBytes, 0, addrBytes.length);
        apbssid = sp.getString("currentDevice.apbssid", "");
        apssid = sp.getString("currentDevice.apssid", "");
        apip = sp.getString("currentDevice.apip", "127.1.1.1");
        passcode = sp.getString("currentDevice.passcode", "");
        apPassword = sp.getString("currentDevice.apPassword", "");
        bip = sp.getString("currentDevice.bip", "127.1.1.1");
        model = sp.getString("currentDevice.model", "");
        countryCode = sp.getString("currentDevice.countryCode", "");
        secured = sp.getBoolean("currentDevice.secured", false);
        bridged = sp.getBoolean("currentDevice.bridged", false);
        build = sp.getLong("currentDevice.build", 0);
        version.major = sp.getInt("currentDevice.version.major", 0);
        version.minor = sp.getInt("currentDevice.version.minor", 0);
        version.build = sp.getInt("currentDevice.version.build", 0);
        version.revision = sp.getInt("currentDevice.version.revision", 0);
        flags = sp.getLong("currentDevice.flags", 0);
        hid_speed = sp.getInt("currentDevice.hid_speed", 0);
        hdmi_width = sp.getInt("currentDevice.hdmi_width", 0);
        hdmi_height = sp.getInt("currentDevice.hdmi_height", 0);
        is_usb = sp.getBoolean("currentDevice.is_usb", false);
        is_hid = sp.getBoolean("currentDevice.is_hid", false);
        aid = sp.getString("currentDevice.aid", "");
        wireguard = sp.getBoolean("currentDevice.wireguard", false);
    }

    /**
     * When both records are in the same online state the incoming one replaces everything, as in
     * clone; otherwise only the fields its state speaks for are taken.
     */
    public void merge(DeviceInfo device) {
        if (device.is_online == is_online) {
            clone(device);
        } else {

            // An online update brings live data, such as the title, NAT types, the local and
            // remote address arrays and the timestamp, while keeping this record's saved Wi-Fi
            // details.
            if (device.is_online) {
                title = device.title;
                is_online = device.is_online;
                ipv4_nat_type = device.ipv4_nat_type;
                ipv6_nat_type = device.ipv6_nat_type;
                ByteUtils.copyBytes(laddr, 0, device.laddr, 0, device.laddr.length);
                ByteUtils.copyBytes(laddr6, 0, device.laddr6, 0, device.laddr6.length);
                ByteUtils.copyBytes(raddr, 0, device.raddr, 0, device.raddr.length);
                ByteUtils.copyBytes(raddr6, 0, device.raddr6, 0, device.raddr6.length);
                timestamp = device.timestamp;
            } else {
                // An offline record supplies addr and the access point and Wi-Fi fields, leaving
                // this record's online state and live addresses as they were.
                ByteUtils.copyBytes(addr, 0, device.addr, 0, device.addr.length);
                apbssid = device.apbssid;
                ssid = device.ssid;
                apip = device.apip;
                bssid = device.bssid;
                bridged = device.bridged;
                secured = device.secured;

            }
        }
    }
}
