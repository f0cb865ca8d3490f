/*
 * Controls a networked device through a text command protocol and finds such devices on the local
 * network. Commands go over WiFi sockets or BLE through an IMessageSender, picked by the last
 * prepare call. Most commands follow one pattern: build a key from 16 random bytes and the stored
 * passcode, send a line like `name key="..." field="..."`, and read an `rc="n"` reply. An rc of 2
 * blocks the calling thread on a semaphore while a passcode dialog runs on the main thread, then
 * retries with the typed passcode. Discovery threads parse `name="value"` announcements and merge
 * them by id into the shared Setting device list, which readers and writers generally lock on the
 * list itself. A scan pass ends by dropping entries older than two minutes and picking a current
 * device through setDefaultDeviceInfo.
 */
package com.mellaro.shared.configuration;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QSCtl {
    /**
     * TCP port given to SocketMessageSender in createMessageSender and to the direct NativeSocket
     * connect in getDumpedDiagnosticsInfo. Discovery uses its own port, passed to searchDevices.
     */
    private static final int PORT = 32465;
    private static Charset  UTF8 = Charset.forName("UTF-8");
    private static final String TAG = "QSCtl";
    public enum MessageType { BLE, WiFi }

    public boolean deviceConnected = false;
    /**
     * When set, ScanThread.run leaves its loop before the next scan pass, so discovery stops after
     * the pass in progress.
     */
    public boolean SPEED_TEST = false;

    /**
     * Set only by the two prepare methods. createMessageSender switches on it, so before either
     * call it is null and the switch throws; the command methods catch that and report failure.
     */
    private MessageType messageType;
    private IMessageSender messageSender;
    private BLEClient bleClient;
    /**
     * Target of WiFi commands. It is rewritten by every prepareWiFiMessageSender call, including
     * those made by CheckConnectionRunnable and retrieveDeviceInfo while they probe a device.
     */
    private String serverIp;

    /**
     * Routes later commands over the given BLE client and leaves serverIp as it was, so
     * getDumpedDiagnosticsInfo still connects to the last WiFi address.
     */
    public void prepareBLEMessageSender(BLEClient bleClient) {
        this.bleClient = bleClient;
        this.messageType = MessageType.BLE;
    }

    public void prepareWiFiMessageSender(String ip) {
        this.serverIp = ip;
        this.messageType = MessageType.WiFi;
    }
    /**
     * Uses the ip of Setting's current device, so a current device must have been chosen before
     * this is called.
     */
    public void prepareWiFiMessageSender() {
        prepareWiFiMessageSender(Setting.instance().currentDevice.ip);
    }

    /**
     * Creates the single instance on first call; the private constructor keeps other code from
     * making more, so every shared field here belongs to this one object.
     */
    public static QSCtl instance() {
        if (_instance == null) {
            _instance = new QSCtl();
        }
        return _instance;
    }
    private static QSCtl _instance;

    private QSCtl () {
    }

    private static final int MSG_SCAN_STARTED = 256;
    private static final int MSG_SCAN_ENDED = 257;
    private static final int MSG_SCAN_DEVICE_STATE_CHANGED = 258;

    /**
     * Main-looper handler that receives the scan start, end and device messages; its switch has
     * only a default branch, so those messages have no effect here.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                default:break;
            }
        }
    };

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returned by isScanning and set to false at the end of ScanThread.run.
     */
    private boolean scanning = false;

    /**
     * Auth handshake state shared by a blocked command thread and the passcode dialog. The dialog
     * callbacks write the passcode and the confirmation flag and then release semAuth, on which
     * the command thread waits after creating it with zero permits.
     */
    private String  mDevicePasscode = "";
    private boolean mAuthConfirmed = false;
    private Semaphore semAuth = null;

    /**
     * Reads semAuth once into a local, so the null check and the release act on the same object
     * even if the waiting thread clears the field meanwhile; any exception is ignored.
     */
    private void ReleaseAuthenticationSemaphore() {
        try {
            Semaphore sem = semAuth;
            if (sem != null) {
                sem.release();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Posts dlgRunnable to the activity's root view, so the dialog is built on the main thread
     * even when this is called from the command thread that then blocks on semAuth.
     */
    private void showAuthenticationDialog() {
        View rootView = Setting.getActivity().findViewById(android.R.id.content).getRootView();
        rootView.post(dlgRunnable);
    }

    /**
     * Shows a secured single-input passcode dialog. Both buttons set the shared flag and passcode
     * before releasing the semaphore, and the release/acquire pair makes those writes visible to
     * the thread that waits in acquire.
     */
    private Runnable dlgRunnable = new Runnable() {
        @Override
        public void run() {

            FragmentManager fragmentManager = Setting.getActivity().getSupportFragmentManager();
            SingleInputDialog dlg = new SingleInputDialog();
            dlg.title = UiUtils.getString(R.string.authorization);
            dlg.secured = true;
            dlg.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onCancel(MessageDialog dialog) {
                    // Cancelling clears the passcode and the flag, so the waiting command skips
                    // its retry and returns its failure value.
                    mDevicePasscode = "";
                    mAuthConfirmed = false;
                    ReleaseAuthenticationSemaphore();
                }

                @Override
                public void onConfirm(MessageDialog dialog, Object value) {
                    mDevicePasscode = (String) value;
                    Setting.saveCredential(Setting.instance().currentDevice.id, mDevicePasscode);
                    mAuthConfirmed = true;
                    ReleaseAuthenticationSemaphore();
                }
            });
            dlg.show(fragmentManager, "com.mellaro.authenticate");
        }
    };

    /**
     * IPs whose connectivity check is still running. checkConnectivity adds an ip before starting
     * its thread and CheckConnectionRunnable removes it at the end, so a call for an ip already
     * listed returns early.
     */
    private List<String> _connectionList = new ArrayList<>();

    /**
     * Starts a background device query for info.ip. It skips the query when one is already running
     * for that ip or when the ip is already in the device list; scanning keeps listed devices up
     * to date.
     */
    public void checkConnectivity(DeviceInfo info) {
        synchronized(_connectionList) {
            if (_connectionList.contains(info.ip)) {
                return;
            }
        }
        {
            List<DeviceInfo> devices = Setting.instance().devices;
            boolean contains = false;
            synchronized(devices) {
                for(DeviceInfo device : devices) {
                    if (TextUtils.equals(info.ip, device.ip)) {
                        contains = true;
                        break;
                    }
                }
            }
            if (contains) {
                return;
            }
        }
        synchronized(_connectionList) {
            _connectionList.add(info.ip);
        }
        // The runnable queries the device with its stored credential and takes the ip off
        // _connectionList whether the query succeeds or not.
        CheckConnectionRunnable runnable = new CheckConnectionRunnable(info);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * With a non-null info, makes it the current device: stores its ip as lastIp, copies it into
     * currentDevice, and saves settings only when the firmware build changed. With null, removes
     * every list entry that shares the current device's ip and marks the current device invalid,
     * which keeps ScanThread looping.
     */
    public void setDefaultDeviceInfo(DeviceInfo info) {
        if (info != null) {
            Setting.instance().lastIp = info.ip;
            Setting.instance().currentDevice.clone(info);
            if (Setting.instance().firmwareBuildVersion != info.build) {
                Setting.instance().firmwareBuildVersion = info.build;
                Setting.save();
            }
        }
        else {
            // Matches are collected first and removed after the loop, because removing inside the
            // for-each loop would change the list under its own iterator.
            List<DeviceInfo> devices = Setting.instance().devices;
            List<DeviceInfo> removeList = new ArrayList<DeviceInfo>();
            synchronized(devices) {
                for(DeviceInfo item : devices) {
                    if (TextUtils.equals(item.ip, Setting.instance().currentDevice.ip)) {
                        removeList.add(item);
                    }
                }
                devices.removeAll(removeList);
            }
            Setting.instance().currentDevice.setInvalid();
        }
    }

    /**
     * Clears the device list when its first entry is on a different /24 prefix than the phone's
     * WiFi address, then acquires a multicast lock.
     */
    private class ReceiveThread extends Thread {
        public void run() {
            try {
                Context context = Setting.getApplication().getApplicationContext();
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (manager == null)
                    return;

                List<DeviceInfo> devices = Setting.instance().devices;
                synchronized(devices) {
                    if (devices.size() > 0) {
                        DeviceInfo deviceInfo = devices.get(0);
                        int hostIp = manager.getConnectionInfo().getIpAddress();
                        String cur_subnet = deviceInfo.ip.substring(0, deviceInfo.ip.lastIndexOf("."));
                        String host_add = Inet4Address.getByAddress(intToIPAddress(hostIp)).getHostAddress();
                        String cur_host = host_add.substring(0, host_add.lastIndexOf("."));
                        if (TextUtils.equals(cur_subnet, cur_host) == false)
                            devices.clear();
                    }
                }

                final WifiManager.MulticastLock mul_lock = manager.createMulticastLock("mul_lock");
                mul_lock.setReferenceCounted(true);
                mul_lock.acquire();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Native discovery routine. It takes the ScanThread, a listen port, the time zone offset in
     * whole hours and the WifiManager.
     */
    private static native void searchDevices(Object scanThread, int listenPort, int timeZone, Object wifiManager);

    /**
     * Queries one device by ip with its stored credential and merges the reply into the device
     * list by id. A device not yet listed is appended, and it becomes current only when no valid
     * current device exists.
     */
    private class CheckConnectionRunnable implements Runnable {
        private DeviceInfo deviceInfo;
        public CheckConnectionRunnable(DeviceInfo info) {
            deviceInfo = info;
        }
        @Override
        public void run() {
            String pw = Setting.getCredential(deviceInfo.id);
            // getDeviceInfo sends through createMessageSender, which reads the shared messageType
            // and serverIp, so the sender is pointed at this device first.
            prepareWiFiMessageSender(deviceInfo.ip);
            DeviceInfo info = getDeviceInfo(pw);
            if (info != null) {
                info.ip = deviceInfo.ip;
                boolean contains = false;
                List<DeviceInfo> devices = Setting.instance().devices;
                synchronized(devices) {
                    for(DeviceInfo item : devices) {
                        if (!TextUtils.equals(item.id, info.id)) {
                            continue;
                        }
                        contains = true;
                        if (!TextUtils.equals(item.ip, info.ip)) {
                            item.ip = info.ip;
                            item.host = "http://" + info.ip + ":8080/";
                            if (TextUtils.equals(item.id, Setting.instance().currentDevice.id)) {
                                setDefaultDeviceInfo(item);
                            }
                        }
                        if (!TextUtils.equals(item.title, info.title)) {
                            item.title = info.title;
                        }
                        item.timestamp = System.currentTimeMillis();
                        break;
                    }
                    if (!contains) {
                        devices.add(info);
                    }
                }
                // A listed device was refreshed in place above; only a newly added one can become
                // current, and only when no valid current device exists.
                if (contains == false && !Setting.instance().currentDevice.isValid()) {
                    setDefaultDeviceInfo(info);
                }
            }
            // Runs after both a reply and a null result, so the same ip can be checked again by a
            // later checkConnectivity call.
            synchronized(_connectionList) {
                _connectionList.remove(deviceInfo.ip);
            }
        }
    }

    /**
     * Discovery thread. run repeats scan once per second until a current device is valid or
     * SPEED_TEST is set. Each pass searches through the native searchDevices and then ages out
     * stale devices.
     */
    private class ScanThread extends Thread {
        /**
         * Waits up to 50 ms for one UDP packet and merges it as a device if its text begins with
         * mds=. Returns true after a merge; returns false on a timeout, on any other exception, or
         * when the packet lacks that prefix.
         */
        private boolean receiveFromSocket(MulticastSocket smcRcv) {
            final int RCVBUFSIZE = 1024;
            String receiveMessage = "";
            byte[] buffer = new byte[RCVBUFSIZE];
            DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
            recvPacket.setLength(buffer.length);

            try {
                smcRcv.setSoTimeout(50);
                smcRcv.receive(recvPacket);
                Log.d(TAG, "receive end");
                // Decodes only the received length with the platform default charset, so leftover
                // bytes in the 1024-byte buffer are ignored.
                receiveMessage = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength());
                String ip = recvPacket.getAddress().getHostAddress();
                Log.d(TAG, ip);

                if (receiveMessage.startsWith("mds=")) {
                    // Matches name="value" pairs separated by whitespace: group 2 is a name from
                    // the fixed list and group 4 is a value that must be non-empty and have no
                    // quotes. For mds="x" id="AB12" model="m1" it yields the title from
                    // Utils.decodeString("x"), id ab12 and model m1. The pattern always has six
                    // groups, so the groupCount test below always passes.
                    Pattern pt = Pattern.compile("((mds|id|model|kernel|bridged|secured|version|host|hid_speed)\\=)(\")([^\"]+?)(\")(\\s+|$)");
                    Matcher mc = pt.matcher(receiveMessage);

                    String title = "";
                    String id = "";
                    String model = "";
                    String version = "";
                    boolean bridged = false;
                    boolean secured = false;
                    boolean auto_disable_hotspot = false;
                    int hid_speed = 0;
                    while (mc.find()) {
                        if (mc.groupCount() > 5) {
                            String name = mc.group(2);
                            String value = mc.group(4);
                            if (name.equalsIgnoreCase("mds")) {
                                title = Utils.decodeString(value);
                            }
                            if (name.equalsIgnoreCase("id")) {
                                if (!TextUtils.isEmpty(value))
                                    id = value.toLowerCase();
                                else
                                    id = value;
                            }
                            if (name.equalsIgnoreCase("model")) {
                                model = value;
                            }
                            if (name.equalsIgnoreCase("bridged")) {
                                bridged = TextUtils.equals(value, "1");
                            }
                            if (name.equalsIgnoreCase("auto_disable_hotspot")) {
                                auto_disable_hotspot = TextUtils.equals(value, "1");
                            }
                            if (name.equalsIgnoreCase("secured")) {
                                secured = TextUtils.equals(value, "1");
                            }
                            if (name.equalsIgnoreCase("version")) {
                                version = value;
                            }
                            // A non-numeric hid_speed throws NumberFormatException, and the outer
                            // catch turns that into a false return, dropping the whole packet.
                            if (name.equalsIgnoreCase("hid_speed")) {
                                hid_speed = Integer.parseInt(value);
                            }
                        }
                    }

                    // A listed id gets its ip, host, title and timestamp refreshed; model, version
                    // and the flags from the packet are used only when a new entry is created
                    // below.
                    List<DeviceInfo> devices = Setting.instance().devices;
                    boolean contains = false;
                    synchronized(devices) {
                        for (DeviceInfo item : devices) {
                            if (!TextUtils.equals(item.id, id)) {
                                continue;
                            }
                            contains = true;
                            if (!TextUtils.equals(item.ip, ip)) {
                                item.ip = ip;
                                item.host = "http://" + ip + ":8080/";
                                if (TextUtils.equals(item.id, Setting.instance().currentDevice.id)) {
                                    setDefaultDeviceInfo(item);
                                }
                            }
                            if (!TextUtils.equals(item.title, title)) {
                                item.title = title;
                            }
                            item.timestamp = System.currentTimeMillis();
                            break;
                        }
                    }
                    // An unknown id is appended with every parsed field and a fresh timestamp. It
                    // becomes current only when no valid current device exists.
                    if (contains == false) {
                        DeviceInfo item = new DeviceInfo();
                        item.ip = ip;
                        item.id = id;
                        item.apiLevel = 0;
                        item.hid_speed = hid_speed;
                        item.model = model;
                        item.secured = secured;
                        item.bridged = bridged;
                        item.auto_disable_hotspot = auto_disable_hotspot;
                        item.version = Version.version(version);
                        item.host = "http://" + ip + ":8080/";
                        item.title = title;
                        item.timestamp = System.currentTimeMillis();
                        Setting.instance().devices.add(item);

                        String selfSubnet = ip.substring(0, ip.lastIndexOf("."));
                        String deviceSubnet = Setting.instance().currentDevice.ip;
                        deviceSubnet = deviceSubnet.substring(0, deviceSubnet.lastIndexOf("."));
                        if (!Setting.instance().currentDevice.isValid()) {
                            setDefaultDeviceInfo(item);
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        private int getWiFiAddress(WifiManager manager) {
            WifiInfo wi = manager.getConnectionInfo();
            return wi.getIpAddress();
        }

        /**
         * Starts from the subnets saved in Setting and adds each interface's IPv4 address as an
         * int from Utils.bytesToInt. An address is added only when its value with the last byte
         * zeroed is not already in the list.
         */
        private int[] getWiFiAddresses() {
            List<InetAddress> interfaceAddresses = getNetworkInterfaceAddresses();

            List<Integer> addressList = new ArrayList<Integer>(Setting.instance().subnets);
            for(InetAddress address : interfaceAddresses) {
                byte[] bytes = address.getAddress();
                int subnet = Utils.bytesToInt(bytes, 0);
                bytes[3] = 0;
                int subnet2 = Utils.bytesToInt(bytes, 0);
                if (!addressList.contains(subnet2)) {
                    addressList.add(subnet);
                }
            }
            int[] subnets = new int[addressList.size()];
            for(int i = 0; i < addressList.size(); ++i) {
                subnets[i] = addressList.get(i);
            }
            return subnets;
        }

        /**
         * Handler.dispatchMessage runs handleMessage at once on the calling thread, not on the
         * main looper. Here that is the scan thread, which holds the devices lock when called from
         * echoFromDevice.
         */
        private void notifyDeviceInfo(DeviceInfo deviceInfo) {
            Message msg = new Message();
            msg.what = MSG_SCAN_DEVICE_STATE_CHANGED;
            msg.obj = deviceInfo;
            uiHandler.dispatchMessage(msg);
        }
        /**
         * Merges one announcement into the device list; the sender's address arrives as an int.
         * Besides the fields receiveFromSocket reads, it also takes ip into bip, apip and build.
         * For a listed id it overwrites bip, the flags, build and hid_speed, then notifies the
         * handler.
         */
        private void echoFromDevice(String echoMessage, int deviceIp) {
            if (echoMessage.startsWith("mds=")) {
                String ip = Utils.intToIPString(deviceIp);
                Pattern pt = Pattern.compile("((mds|id|model|kernel|version|host|bridged|secured|ip|apip|build|hid_speed)\\=)(\")([^\"]+?)(\")(\\s+|$)");
                Matcher mc = pt.matcher(echoMessage);
                String title = "";
                String id = "";
                String model = "";
                String version = "";
                String bip = "";
                String apip = "";
                boolean bridged = false;
                boolean secured = false;
                int hid_speed = 0;
                long build = 0;
                while (mc.find()) {
                    if (mc.groupCount() > 5) {
                        String name = mc.group(2);
                        String value = mc.group(4);
                        if (name.equalsIgnoreCase("mds")) {
                            title = Utils.decodeString(value);
                        }
                        if (name.equalsIgnoreCase("id")) {
                            if (!TextUtils.isEmpty(value))
                                id = value.toLowerCase();
                            else
                                id = value;
                        }
                        if (name.equalsIgnoreCase("model")) {
                            model = value;
                        }
                        if (name.equalsIgnoreCase("secured")) {
                            secured = TextUtils.equals(value, "1");
                        }
                        if (name.equalsIgnoreCase("bridged")) {
                            bridged = TextUtils.equals(value, "1");
                        }
                        if (name.equalsIgnoreCase("ip")) {
                            bip = value;
                        }
                        if (name.equalsIgnoreCase("apip")) {
                            apip = value;
                        }
                        if (name.equalsIgnoreCase("version")) {
                            version = value;
                        }
                        if (name.equalsIgnoreCase("hid_speed")) {
                            hid_speed = Integer.parseInt(value);
                        }
                        if (name.equalsIgnoreCase("build")) {
                            // An unparsable build leaves 0, which the default below then replaces.
                            try {
                                build = Long.parseLong(value);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                if (build == 0) {
                    // default build when the device does not report one
                    build = 230302190449L;
                }
                List<DeviceInfo> devices = Setting.instance().devices;
                // The whole merge, including setDefaultDeviceInfo and notifyDeviceInfo, runs while
                // the devices lock is held.
                synchronized(devices) {
                    boolean contains = false;
                    for (DeviceInfo item : devices) {
                        if (!TextUtils.equals(item.id, id)) {
                            continue;
                        }

                        contains = true;
                        if (!TextUtils.equals(item.ip, ip)) {
                            item.ip = ip;
                            item.host = "http://" + ip + ":8080/";
                            if (TextUtils.equals(item.id, Setting.instance().currentDevice.id)) {
                                setDefaultDeviceInfo(item);
                            }
                        }
                        if (!TextUtils.equals(item.title, title)) {
                            item.title = title;
                        }
                        if (!TextUtils.equals(item.bip, bip)) {
                            item.bip = bip;
                        }
                        if (item.bridged != bridged) {
                            item.bridged = bridged;
                        }
                        if (item.secured != secured) {
                            item.secured = secured;
                        }
                        item.build = build;
                        item.hid_speed = hid_speed;
                        item.timestamp = System.currentTimeMillis();
                        notifyDeviceInfo(item);
                        break;
                    }
                    if (contains == false) {
                        DeviceInfo item = new DeviceInfo();
                        item.ip = ip;
                        item.bip = bip;
                        item.apip = apip;
                        item.id = id;
                        item.apiLevel = 0;
                        item.model = model;
                        item.bridged = bridged;
                        item.secured = secured;
                        item.version = Version.version(version);
                        item.host = "http://" + ip + ":8080/";
                        item.title = title;
                        item.build = build;
                        item.hid_speed = hid_speed;
                        item.timestamp = System.currentTimeMillis();
                        Setting.instance().devices.add(item);

                        String selfSubnet = ip.substring(0, ip.lastIndexOf("."));
                        String deviceSubnet = Setting.instance().currentDevice.ip;
                        deviceSubnet = deviceSubnet.substring(0, deviceSubnet.lastIndexOf("."));
                        if (TextUtils.equals(selfSubnet, deviceSubnet) == false) {
                            setDefaultDeviceInfo(item);
                        }
                        notifyDeviceInfo(item);
                    }
                }
            }
        }

        /**
         * Points currentDevice and the WiFi sender at deviceIp and asks for device info with an
         * empty passcode. On success it adds the reply unless DeviceInfo.equals finds a match,
         * makes it current and notifies. On failure it clears the current device through
         * setDefaultDeviceInfo(null).
         */
        private boolean retrieveDeviceInfo(String deviceIp) {
            Setting.instance().currentDevice.ip = deviceIp;

            prepareWiFiMessageSender(deviceIp);
            // If the device answers rc 2, the passcode dialog blocks this scan thread until the
            // user answers it.
            DeviceInfo info = QSCtl._instance.getDeviceInfo("");
            List<DeviceInfo> devices = Setting.instance().devices;
            if (info != null) {
                synchronized(devices) {
                    if (!Setting.instance().devices.contains(info)) {
                        Setting.instance().devices.add(info);
                    }
                }
                setDefaultDeviceInfo(info);
                notifyDeviceInfo(info);
                return true;
            }
            setDefaultDeviceInfo(null);
            return false;
        }

        /**
         * One discovery pass. tick is taken before searching, so a device that was not heard from
         * during this pass counts as older by the whole gap since its last sighting.
         */
        private void scan() {
            long tick = System.currentTimeMillis();

            if (!TextUtils.isEmpty("")) {
                if (Setting.instance().currentDevice.isValid())
                    return;
                if (retrieveDeviceInfo(""))
                    return;
            }
            else {
                // Multicast search. The list is first cleared if it belongs to another subnet, and
                // a multicast lock is held around the native search and released in finally even
                // if the search throws.
                WifiManager.MulticastLock mul_lock = null;
                try {
                    Context context = Setting.getApplication().getApplicationContext();
                    final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (manager == null)
                        return;

                    // Same prefix test as in ReceiveThread: a list gathered on another /24 network
                    // is dropped before searching.
                    List<DeviceInfo> devices = Setting.instance().devices;
                    synchronized(devices) {
                        if (devices.size() > 0) {
                            DeviceInfo deviceInfo = devices.get(0);
                            int hostIp = getWiFiAddress(manager);
                            String cur_subnet = deviceInfo.ip.substring(0, deviceInfo.ip.lastIndexOf("."));
                            String host_add = Inet4Address.getByAddress(intToIPAddress(hostIp)).getHostAddress();
                            String cur_host = host_add.substring(0, host_add.lastIndexOf("."));
                            if (TextUtils.equals(cur_subnet, cur_host) == false)
                                devices.clear();
                        }
                    }

                    // WifiManager filters multicast packets unless a MulticastLock is held. With
                    // reference counting on, the one acquire here is matched by the release in
                    // finally.
                    mul_lock = manager.createMulticastLock("mul_lock");
                    mul_lock.setReferenceCounted(true);
                    mul_lock.acquire();

                    // The zone argument is the raw offset in whole hours, truncated toward zero by
                    // integer division. UTC+5:30 is 19800000 ms, and 19800000 / 3600 / 1000 = 5;
                    // UTC-3:30 gives -3. getRawOffset leaves out daylight saving.
                    searchDevices(this, 32469, TimeZone.getDefault().getRawOffset() / 3600 / 1000, manager);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (mul_lock != null) {
                        mul_lock.release();
                    }
                }
            }

            // Drops entries not seen for more than 120000 ms (two minutes) before this pass began.
            // It also copies the entry with the current id into currentDevice, so the current
            // device carries the latest ip, title and timestamp.
            List<DeviceInfo> removeList = new ArrayList<DeviceInfo>();
            List<DeviceInfo> devices = Setting.instance().devices;
            DeviceInfo currentDevice = Setting.instance().currentDevice;
            synchronized(devices) {
                for(DeviceInfo item : devices) {
                    if (tick - item.timestamp > 1000 * 120) {
                        removeList.add(item);
                    }
                    if (TextUtils.equals(item.id, currentDevice.id)) {
                        currentDevice.clone(item);
                    }
                }
                devices.removeAll(removeList);
            }
            // When the current device itself is stale, the first remaining entry becomes current.
            // With an empty list, a still-valid current device is invalidated, so run keeps
            // scanning.
            if (tick - currentDevice.timestamp > 1000 * 120) {
                synchronized(devices) {
                    if (devices.size() > 0) {
                        setDefaultDeviceInfo(devices.get(0));
                    }
                    else if (currentDevice.isValid()) {
                        setDefaultDeviceInfo(null);
                    }
                }
            }
        }

        /**
         * Sends start and end messages to uiHandler around the loop and clears scanning when done.
         * The loop exits only through SPEED_TEST or a valid current device.
         */
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(MSG_SCAN_STARTED);
            for(;;) {
                if (SPEED_TEST)
                    break;
                scan();
                if (Setting.instance().currentDevice.isValid()) {
                    break;
                }
                Utils.sleep(1000);
            }
            uiHandler.sendEmptyMessage(MSG_SCAN_ENDED);
            scanning = false;
        }
    }

    private ScanThread scanThread;

    /**
     * Splits an int into four bytes, lowest byte first. 0x0101A8C0 gives C0 A8 01 01, which
     * getByAddress reads as 192.168.1.1.
     */
    public byte[] intToIPAddress(int value) {
        byte[] raw = new byte[4];
        for ( int i = 0; i < 4; i++ ) {
            raw[i] = (byte)( value >>> ( i * 8 ) );
        }
        return raw;
    }

    /**
     * Uses the credential stored for the current device's id, not for deviceInfo's id.
     */
    public boolean saveDeviceInfo(DeviceInfo deviceInfo) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return saveDeviceInfo(pw, deviceInfo);
    }

    /**
     * Sends name, passcode, hotspot password, country, channel and wake-on-LAN settings in one set
     * device_info command. The key carries the current passcode through getKey1. The new device
     * passcode goes through QSKeys.getKey3 with the same random bytes. On rc 0 the new passcode is
     * saved as the credential for deviceInfo.id; any other reply or an exception gives false.
     */
    public boolean saveDeviceInfo(String devicePasscode, DeviceInfo deviceInfo) {
        boolean result = false;
        try {
            // Key layout shared by the commands here: 16 random bytes, then the passcode's UTF-8
            // bytes after QSKeys.getKey1 has worked on them with those random bytes, each hex
            // encoded and joined. Java arrays keep their length, so a 4-byte passcode such as abcd
            // always gives 32 + 8 = 40 hex characters.
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            int auto_disable_hotspot = (deviceInfo.auto_disable_hotspot ? 1 : 0);
            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }
            if (deviceInfo.passcode == null) {
                deviceInfo.passcode = "";
            }
            byte[] devPwBytes = deviceInfo.passcode.getBytes(UTF8);
            QSKeys.getKey3(devPwBytes, bytesRandom);

            // Title, device passcode and hotspot password are sent hex encoded, so quotes or
            // spaces in them stay inside the value; country and wol_mac are inserted as they are.
            // A null title or apPassword throws here, and the method returns false.
            String command = String.format("set device_info key=\"%s\" name=\"%s\" auto_disable_hotspot=\"%d\" device_passcode=\"%s\" network_password=\"%s\" country=\"%s\" channel=\"%d\" wol_mac=\"%s\" wol_port=\"%d\"",
                    key,
                    ByteUtils.bytesToHex(deviceInfo.title.getBytes(UTF8)),
                    auto_disable_hotspot,
                    ByteUtils.bytesToHex(devPwBytes),
                    ByteUtils.bytesToHex(deviceInfo.apPassword.getBytes(UTF8)),
                    deviceInfo.countryCode,
                    deviceInfo.channel,
                    deviceInfo.wol_mac,
                    deviceInfo.wol_port);
            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    // Cleared before prompting, so a true left over from an earlier dialog cannot
                    // trigger a retry.
                    mAuthConfirmed = false;
                    // A zero-permit semaphore makes acquire wait until a dialog callback releases
                    // it. This must therefore run off the main thread, which has to process the
                    // posted dialog. A confirmed dialog retries by recursion with the typed
                    // passcode, and each further rc 2 shows the dialog again.
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    // Cleared after acquire, so a late call to ReleaseAuthenticationSemaphore
                    // finds no semaphore to release.
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return saveDeviceInfo(mDevicePasscode, deviceInfo);
                    }
                }
                // After a cancelled dialog the response still starts with rc="2", so this test
                // fails and false is returned.
                if (response.startsWith("rc=\"0\"")) {
                    Setting.saveCredential(deviceInfo.id, deviceInfo.passcode);
                    result = true;
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    public void scanNetwork() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        scanNetwork(pw);
    }
    /**
     * Asks the device to scan for networks and returns true only on rc 0. An empty reply, or one
     * without the rc prefix, returns false; a null passcode is sent as empty.
     */
    public boolean scanNetwork(String devicePasscode) {
        boolean result = false;
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            String command = String.format("scan_network key=\"%s\"", key);
            String response = messageSender.sendMessage(command);
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return scanNetwork(mDevicePasscode);
                    }
                }
                return response.startsWith("rc=\"0\"");
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Sends dump_network with the usual key. Once the reply carries the rc prefix, the method
     * returns true without reading the code's value. The exception is rc 2 with a confirmed
     * dialog, which returns the retried result.
     */
    public boolean dumpDiagnosticsInfo(String devicePasscode) {
        boolean result = false;
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            String command = String.format("dump_network key=\"%s\"", key);
            String response = messageSender.sendMessage(command);
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return dumpDiagnosticsInfo(mDevicePasscode);
                    }
                }
                return true;
            }
        } catch (Exception exception) {
        }
        return result;
    }

    public boolean dumpDiagnosticsInfo() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return dumpDiagnosticsInfo(pw);
    }
    /**
     * Fetches a binary blob over a NativeSocket opened straight to serverIp, bypassing
     * createMessageSender, so it targets serverIp whatever messageType is. Returns null if connect
     * does not return 0 within its 2000 ms argument. Read errors propagate as exceptions, and the
     * socket is closed in finally.
     */
    public byte[] getDumpedDiagnosticsInfo(String devicePasscode) throws Exception {
        if (devicePasscode == null) {
            devicePasscode = "";
        }
        byte[] bytesRandom = ByteUtils.randomBytes(16);
        byte[] pwBytes = devicePasscode.getBytes(UTF8);
        QSKeys.getKey1(pwBytes, bytesRandom);
        String random = ByteUtils.bytesToHex(bytesRandom);
        String pw = ByteUtils.bytesToHex(pwBytes);
        String key = random + pw;

        NativeSocket socket = new NativeSocket();
        if (socket.connect(serverIp, PORT, 2000) != 0) {
            return null;
        }

        String command = String.format("get_dump key=\"%s\"", key);
        try {
            return sendCommandToGetBlob(socket, command);
        } finally {
            socket.close();
        }
    }
    public byte[] getDumpedDiagnosticsInfo() throws Exception {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return getDumpedDiagnosticsInfo(pw);
    }

    /**
     * Fire-and-forget: send is used instead of sendMessage, so no reply is read and an rc 2 never
     * prompts. true means only that the write did not throw. The command carries its own trailing
     * newline, and the caller is held for one second after sending.
     */
    private boolean updateFirmware(String devicePasscode) {
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            String command = String.format("update_firmware key=\"%s\" \n", key);
            messageSender.send(command);
            Thread.sleep(1000);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public boolean updateFirmware() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return updateFirmware(pw);
    }

    /**
     * Same fire-and-forget shape as updateFirmware, but nothing is returned; errors are only
     * printed.
     */
    private void reboot(String devicePasscode) {
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return;
            }

            String command = String.format("reboot key=\"%s\" \n", key);
            messageSender.send(command);
            Thread.sleep(1000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void reboot() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        reboot(pw);
    }

    /**
     * Same shape as reboot: no reply is read, and errors are only printed.
     */
    private void factoryReset(String devicePasscode) {
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return;
            }

            String command = String.format("factory_reset key=\"%s\" \n", key);
            messageSender.send(command);
            Thread.sleep(1000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void factoryReset() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        factoryReset(pw);
    }

    /**
     * Lists the IPv4 addresses of non-loopback interfaces, skipping loopback and link-local ones.
     * An exception partway through stops the walk and returns what was gathered so far, which may
     * be an empty list.
     */
    public static List<InetAddress> getNetworkInterfaceAddresses() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback())
                    continue;
                List<InterfaceAddress> interfaceAddresses = intf.getInterfaceAddresses();
                for(InterfaceAddress interfaceAddress : interfaceAddresses) {
                    if (!interfaceAddress.getAddress().isLoopbackAddress()) {
                        if (interfaceAddress.getAddress().isLinkLocalAddress())
                            continue;
                        if (interfaceAddress.getAddress() instanceof Inet4Address) {
                            addresses.add(interfaceAddress.getAddress());
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
        }
        return addresses;
    }

    /**
     * True when any of those addresses starts with the three octets compared below.
     */
    public static boolean isWiFiDirectEnabled() {
        boolean via4home = false;
        for(InetAddress address : getNetworkInterfaceAddresses()) {
            byte[] bytes = address.getAddress();
            if (bytes == null || bytes[0] != 76)
                continue;
            if (bytes[1] != 54)
                continue;
            if (bytes[2] != 32)
                continue;
            via4home = true;
            break;
        }
        return via4home;
    }

    public static boolean isDeviceToHost() {
        boolean via4home = false;
        for(InetAddress address : getNetworkInterfaceAddresses()) {
            byte[] bytes = address.getAddress();
            // bytes are signed, compare them as unsigned octets
            if (bytes == null || (bytes[0] & 0xFF) != 192)
                continue;
            if ((bytes[1] & 0xFF) != 168)
                continue;
            if ((bytes[2] & 0xFF) != 172)
                continue;
            via4home = true;
            break;
        }
        return via4home;
    }

    /**
     * Returns a new sender object on each call. A null messageType makes the switch throw
     * NullPointerException, and any value without a case reaches the plain Exception.
     */
    private IMessageSender createMessageSender() throws Exception {
        switch(messageType) {
            case WiFi:
                return new SocketMessageSender(serverIp, PORT);
            case BLE:
                return new BluetoothMessageSender(bleClient);
        }
        throw new Exception();
    }

    /**
     * Writes the command with a trailing newline and a 5000 ms write timeout, then reads a 4-byte
     * length prefix within 2000 ms. It then reads exactly that many bytes under one 10-second
     * deadline. A short prefix, a negative length, an expired deadline, or a read count that is
     * zero, negative or too large all throw.
     */
    private byte[] sendCommandToGetBlob(NativeSocket socket, String command) throws Exception {
        if (!command.endsWith("\n"))
            command += "\n";
        socket.write(command.getBytes("utf-8"), 5000);

        byte[] size = new byte[4];
        long tick = System.currentTimeMillis();
        int stored = socket.read(size, 0, 4, 2000);
        if (stored != 4) {
            throw new Exception();
        }
        int length = Utils.bytesToInt(size, 0);
        // A negative length, as decoded from a prefix with its top bit set, is rejected before any
        // buffer is sized from it.
        if (length < 0) {
            throw new Exception();
        }
        // grow the buffer only as data actually arrives
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        // chunk has at least 1 byte, so a zero length still gives a valid array; the loop then
        // never runs and an empty array is returned. For a length of 20000 the reads ask for 8192,
        // 8192 and 3616 bytes, or less when the socket returns less.
        byte[] chunk = new byte[Math.min(Math.max(length, 1), 8192)];
        long deadline = System.currentTimeMillis() + 10000;
        int remaining = length;
        while (remaining > 0) {
            // Each read gets the time left until the shared deadline, so a run of slow partial
            // reads cannot stretch the total past the 10 seconds.
            long timeLeft = deadline - System.currentTimeMillis();
            if (timeLeft <= 0) {
                throw new Exception();
            }
            int toRead = Math.min(remaining, chunk.length);
            stored = socket.read(chunk, 0, toRead, (int)timeLeft);
            if (stored <= 0 || stored > toRead) {
                throw new Exception();
            }
            out.write(chunk, 0, stored);
            remaining -= stored;
        }
        return out.toByteArray();
    }

    public List<AccessPoint> getAPList() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return getAPList(pw);
    }

    /**
     * Here a reply starting with rc= means a refusal or failure: rc 2 prompts and retries, and any
     * rc returns null. Otherwise each entry is parsed and the list is sorted by AccessPoint's
     * natural order. A parse error in any number discards the whole list.
     */
    public List<AccessPoint> getAPList(String devicePasscode) {
        List<AccessPoint> list = null;
        try {
            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return null;
            }

            String command = String.format("get wlan_ap_list key=\"%s\"", key);
            String response = messageSender.sendMessage(command);
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return getAPList(mDevicePasscode);
                    }
                }
                return null;
            }
            // Fields must come in this order, separated by whitespace; ssid and bssid may be empty
            // and the rest must not be. ssid is the hex of UTF-8 bytes, so ssid="4869"
            // bssid="aa:bb:cc:dd:ee:ff" secured="1" signal="-60" signal_level="3" channel="6"
            // gives ssid Hi, secured true and channel 6.
            String pattern = "ssid=\"(.*?)\"\\s+bssid=\"(.*?)\"\\s+secured=\"(.+?)\"\\s+signal=\"(.+?)\"\\s+signal_level=\"(.+?)\"\\s+channel=\"(.+?)\"";
            Pattern pt = Pattern.compile(pattern);
            Matcher mc = pt.matcher(response);
            list = new ArrayList<>();
            while (mc.find()) {
                if (mc.groupCount() >= 6) {
                    AccessPoint item = new AccessPoint();
                    item.ssid = new String(ByteUtils.hexToBytes(mc.group(1)), UTF8);
                    item.bssid = mc.group(2);
                    item.secured = TextUtils.equals(mc.group(3), "1");
                    item.signal = Integer.parseInt(mc.group(4));
                    item.signalLevel = Integer.parseInt(mc.group(5));
                    item.channel = Integer.parseInt(mc.group(6));
                    list.add(item);
                }
            }
            Collections.sort(list);
        } catch (Exception exception) {
            list = null;
        }
        return list;
    }

    public boolean removeAccessPoint(AccessPoint ap) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return removeAccessPoint(pw, ap);
    }
    /**
     * A null bssid or ssid becomes an empty string on the caller's object, and ssid is sent hex
     * encoded. This overload does not default a null devicePasscode, so one throws in getBytes and
     * the method returns false.
     */
    public boolean removeAccessPoint(String devicePasscode, AccessPoint ap) {
        boolean result = false;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }
            if (ap.bssid == null) {
                ap.bssid = "";
            }
            if (ap.ssid == null) {
                ap.ssid = "";
            }

            String command = String.format("remove_access_point key=\"%s\" bssid=\"%s\" ssid=\"%s\" ",
                    key,
                    ap.bssid,
                    ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)));
            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return removeAccessPoint(mDevicePasscode, ap);
                    }
                }
                if (response.startsWith("rc=\"0\"")) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {
        }
        return result;
    }

    public boolean connectAccessPoint(AccessPoint ap) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return connectAccessPoint(pw, ap);
    }

    /**
     * Sends bind with bindCode as sn and cloudServer as cloud_server, both inserted as they are.
     * Returns true only on rc 0, after the usual rc 2 prompt and retry.
     */
    private boolean bindDevice(String devicePasscode, final String bindCode, final String cloudServer) {
        boolean result = false;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            String command = String.format("bind key=\"%s\" sn=\"%s\" cloud_server=\"%s\" ",
                    key,
                    bindCode,
                    cloudServer);

            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return bindDevice(mDevicePasscode, bindCode, cloudServer);
                    }
                }
                if (response.startsWith("rc=\"0\"")) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {
        }
        return result;
    }

    public boolean bindDevice(final String bindCode, final String cloudServer) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return bindDevice(pw, bindCode, cloudServer);
    }

    /**
     * unbind carries only the key. Returns true only on rc 0, after the usual rc 2 prompt and
     * retry.
     */
    private boolean unbindDevice(String devicePasscode) {
        boolean result = false;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            String command = String.format("unbind key=\"%s\" ",
                    key);

            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return unbindDevice(mDevicePasscode);
                    }
                }
                if (response.startsWith("rc=\"0\"")) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {
        }
        return result;
    }

    public boolean unbindDevice() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return unbindDevice(pw);
    }

    private boolean setHidSpeed(String devicePasscode, int hid_speed) {
        boolean result = false;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }

            // The speed is written as a decimal string by concatenation. The method returns true
            // only on rc 0.
            String command = "set hid_speed key=\"" + key + "\" speed=\"" + hid_speed + "\" ";

            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return setHidSpeed(mDevicePasscode, hid_speed);
                    }
                }
                if (response.startsWith("rc=\"0\"")) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {
        }
        return result;
    }

    public boolean setHidSpeed(int hid_speed) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return setHidSpeed(pw, hid_speed);
    }

    public boolean connectAccessPoint(String devicePasscode, AccessPoint ap) {
        boolean result = false;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            String command = "";
            // These defaults are written back into the caller's AccessPoint: an empty or null
            // bssid becomes 00:00:00:00:00:00, and a null ssid or password becomes empty.
            if (TextUtils.isEmpty(ap.bssid)) {
                ap.bssid = "00:00:00:00:00:00";
            }
            if (ap.ssid == null) {
                ap.ssid = "";
            }
            if (ap.password == null) {
                ap.password = "";
            }
            // A secured network sends its password hex encoded. An open network always sends an
            // empty password field, whatever ap.password holds.
            if (ap.secured) {
                command = String.format("set access_point key=\"%s\" ssid=\"%s\" bssid=\"%s\" password=\"%s\" ",
                        key,
                        ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)),
                        ap.bssid,
                        ByteUtils.bytesToHex(ap.password.getBytes(UTF8)));
            }
            else {
                command = String.format("set access_point key=\"%s\" ssid=\"%s\" bssid=\"%s\" password=\"\" ",
                        key,
                        ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)),
                        ap.bssid);
            }
            // Static addressing fields are added by string concatenation, so a null ip, mask,
            // gateway or dns is sent as the text null.
            command += "static=\"" + (ap.static_ip ? 1 : 0)
                    + "\" ip=\"" + ap.ip
                    + "\" mask=\"" + ap.mask
                    + "\" gateway=\"" + ap.gateway
                    + "\" dns=\"" + ap.dns + "\"";

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return false;
            }
            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                if (response.startsWith("rc=\"2\"")) { // auth failed
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return connectAccessPoint(mDevicePasscode, ap);
                    }
                }
                if (response.startsWith("rc=\"0\"")) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {

        }
        return result;
    }

    /**
     * Returns the device's numeric rc rather than a boolean. It returns -1 when no sender exists,
     * when the reply lacks the rc prefix, or when anything throws.
     */
    private int setupWireguard(String devicePasscode, String config) {
        int rc = -1;
        try {
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return rc;
            }
            if (config == null) {
                config = "";
            }
            String hexConfig = ByteUtils.bytesToHex(config.getBytes(StandardCharsets.UTF_8));
            String command = String.format("set wireguard key=\"%s\" config=\"%s\" ", key, hexConfig);
            String response = messageSender.sendMessage(command);
            if (response.startsWith("rc=\"")) {
                // Strips the four characters rc=" and then every quote, so rc="0" becomes 0" and
                // then 0. Any extra text after the closing quote makes parseInt throw, which
                // leaves rc at -1.
                rc = Integer.parseInt(response.substring(4).replace("\"", "").trim());
                if (rc == 2) {
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return setupWireguard(mDevicePasscode, config);
                    }
                }
            }
        }
        catch (Exception ex) {

        }
        return rc;
    }

    public int setupWireguard(String config) {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return setupWireguard(pw, config);
    }

    public DeviceInfo getDeviceInfo() {
        String pw = Setting.getCredential(Setting.instance().currentDevice.id);
        return getDeviceInfo(pw);
    }

    /**
     * Creates the sender first, so an unset messageType fails before the key is built. The reply's
     * name="value" pairs fill a new DeviceInfo. Unless rc is 0 the result is null, with the rc 2
     * prompt and retry. A missing rc field also counts as failure, because rc starts empty.
     */
    public DeviceInfo getDeviceInfo(String devicePasscode) {
        DeviceInfo deviceInfo = null;

        try {
            IMessageSender messageSender = createMessageSender();
            if (messageSender == null) {
                return null;
            }

            if (devicePasscode == null) {
                devicePasscode = "";
            }
            byte[] bytesRandom = ByteUtils.randomBytes(16);
            byte[] pwBytes = devicePasscode.getBytes(UTF8);
            QSKeys.getKey1(pwBytes, bytesRandom);
            String random = ByteUtils.bytesToHex(bytesRandom);
            String pw = ByteUtils.bytesToHex(pwBytes);
            String key = random + pw;

            String command = String.format("get device_info key=\"%s\"", key);
            String response = messageSender.sendMessage(command);
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            // Accepts any non-space name, so the checks below skip unknown fields; values must be
            // non-empty. The key field is hex and holds the passcode blob, which is decoded only
            // after the rc check.
            String pattern = "((\\S+?)\\=)(\")([^\"]+?)(\")(\\s+|$)";
            Pattern pt = Pattern.compile(pattern);
            Matcher mc = pt.matcher(response);

            byte[] data = null;
            deviceInfo = new DeviceInfo();
            String rc = "";
            while (mc.find()) {
                if (mc.groupCount() >= 5) {
                    String name = mc.group(2);
                    String value = mc.group(4);
                    if (TextUtils.equals("rc", name)) {
                        rc = value;
                    }
                    if (TextUtils.equals("id", name)) {
                        deviceInfo.id = value.toLowerCase();
                    }
                    if (TextUtils.equals("key", name)) {
                        data = ByteUtils.hexToBytes(value);
                    }
                    if (TextUtils.equals("name", name)) {
                        // name, ssid and network_password are hex and are decoded with the
                        // platform default charset, not the UTF8 constant.
                        deviceInfo.title = new String(ByteUtils.hexToBytes(value));
                    }
                    if (TextUtils.equals("bssid", name)) {
                        deviceInfo.bssid = value;
                    }
                    if (TextUtils.equals("ssid", name)) {
                        deviceInfo.ssid = new String(ByteUtils.hexToBytes(value));
                    }
                    if (TextUtils.equals("auto_disable_hotspot", name)) {
                        deviceInfo.auto_disable_hotspot = TextUtils.equals("1", value);
                    }
                    // The ip field fills bip, and bridged is true for any value other than
                    // 0.0.0.0.
                    if (TextUtils.equals("ip", name)) {
                        deviceInfo.bip = value;
                        deviceInfo.bridged = (TextUtils.equals(value, "0.0.0.0") == false);
                    }
                    if (TextUtils.equals("apbssid", name)) {
                        deviceInfo.apbssid = value;
                    }
                    if (TextUtils.equals("apip", name)) {
                        deviceInfo.apip = value;
                    }
                    if (TextUtils.equals("channel", name)) {
                        deviceInfo.channel = Integer.parseInt(value);
                    }
                    if (TextUtils.equals("country", name)) {
                        deviceInfo.countryCode = value;
                    }
                    if (TextUtils.equals("network_password", name)) {
                        deviceInfo.apPassword = new String(ByteUtils.hexToBytes(value));
                    }
                    if (TextUtils.equals("version", name)) {
                        deviceInfo.version = Version.version(value);
                    }
                    if (TextUtils.equals("build", name)) {
                        try {
                            deviceInfo.build = Long.parseLong(value);
                        } catch (Exception ex) {
                        }
                    }
                    // A non-numeric hid_speed or channel throws and makes the whole call return
                    // null. build and wol_port differ: their parse errors are ignored.
                    if (TextUtils.equals("hid_speed", name)) {
                        deviceInfo.hid_speed = Integer.parseInt(value);
                    }
                    if (TextUtils.equals("account", name)) {
                        deviceInfo.aid = value;
                    }
                    if (TextUtils.equals("model", name)) {
                        deviceInfo.model = value;
                    }
                    if (TextUtils.equals("wol_mac", name)) {
                        deviceInfo.wol_mac = value;
                    }
                    if (TextUtils.equals("wol_port", name)) {
                        try {
                            deviceInfo.wol_port = Integer.parseInt(value);
                        } catch (Exception ex) {
                        }
                    }
                    if (TextUtils.equals("wireguard", name)) {
                        deviceInfo.wireguard = TextUtils.equals(value, "1");
                    }
                }
            }

            if (!TextUtils.equals(rc, "0")) {
                deviceInfo = null;
                if (TextUtils.equals(rc, "2")) {
                    mAuthConfirmed = false;
                    semAuth = new Semaphore(0);
                    showAuthenticationDialog();
                    semAuth.acquire();
                    semAuth = null;
                    if (mAuthConfirmed) {
                        return getDeviceInfo(mDevicePasscode);
                    }
                }
                return null;
            }
            // The blob's first 16 bytes go to QSKeys.getKey2 as its second argument, and the rest,
            // after getKey2, is decoded as UTF-8 into the passcode. A 20-byte blob gives a 4-byte
            // passcode; a missing blob, or one of 16 bytes or fewer, leaves the passcode empty.
            deviceInfo.passcode = "";
            if (data != null && data.length > 16) {
                int length = data.length - 16;
                byte[] keydata = new byte[length];
                ByteUtils.copyBytes(keydata, 0, data, 16, keydata.length);
                byte[] keypasscode = new byte[16];
                ByteUtils.copyBytes(keypasscode, 0, data, 0, keypasscode.length);
                QSKeys.getKey2(keydata, keypasscode);
                deviceInfo.passcode = new String(keydata, UTF8);
            }
        }
        catch (Exception exception) {
            // Any exception, such as a missing sender or a failed number parse, prints its stack
            // trace and returns null.
            exception.printStackTrace();
            deviceInfo = null;
        }
        return deviceInfo;
    }
}
