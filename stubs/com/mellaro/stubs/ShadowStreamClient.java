/*
 * Stand-in for the native library "core" that MainActivity and SimpleMainActivity load (see
 * shared/stand-ins.md, section 1): a Robolectric shadow of StreamClient's native methods.
 * It scans only the subnets handed to streamClientAddSubnets, keeps one stream link to a
 * device's TCP port 32466 and calls StreamClient's private callbacks from its own threads, as
 * the native code does. The video itself is not decoded: no renderer is rebuilt.
 */
package com.mellaro.stubs;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Version;
import com.mellaro.shared.stream.StreamClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(value = StreamClient.class, isInAndroidSdk = false)
public class ShadowStreamClient {
    private static final int SEARCH_END_DELAY_MS = 1500;

    private static StreamClient client;
    private static int[] subnets = new int[0];
    private static volatile Socket link;
    /** Counts the links started; a link that a newer Start replaced reports nothing more. */
    private static volatile int generation;
    private static volatile DeviceInfo current = new DeviceInfo();
    private static volatile boolean allowAudio = true, allowVideo = true;
    private static volatile int surfaceWidth, surfaceHeight, renderMode, fps;
    private static volatile int videoWidth, videoHeight, inputsSent;
    private static volatile String account = "";

    /** Forgets the kept StreamClient and closes the link, so the next test starts afresh. */
    public static void reset() {
        closeLink();
        client = null;
        subnets = new int[0];
        current = new DeviceInfo();
        inputsSent = 0;
    }

    private static void callback(String name, Object... args) {
        StreamClient target = client;
        if (target == null) {
            return;
        }
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            params[i] = a instanceof Integer ? ClassParameter.from(int.class, a) : ClassParameter.from(DeviceInfo.class, a);
        }
        ReflectionHelpers.callInstanceMethod(target, name, params);
    }

    @Implementation
    protected static long streamClientInit(StreamClient listener, String decoderName, int codecCapability) {
        client = listener;
        return 1;
    }

    @Implementation
    protected static void streamClientDeinit(long nativePtr) {
        closeLink();
    }

    @Implementation
    protected static void streamClientAddSubnets(long nativePtr, int[] newSubnets) {
        subnets = newSubnets.clone();
    }

    @Implementation
    protected static void streamClientScan(long nativePtr) {
        int[] scanned = subnets.clone();
        FakeDevice.thread("core scan", () -> scan(scanned));
    }

    private static void scan(int[] scanned) {
        callback("onDeviceSearchStarted");
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            byte[] probe = "search".getBytes(StandardCharsets.US_ASCII);
            for (int subnet : scanned) {
                byte[] octets = Utils.intToIPAddress(subnet);
                for (int host = 1; host <= 254; host++) {
                    octets[3] = (byte) host;
                    socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByAddress(octets), FakeDevice.DISCOVERY_PORT));
                }
            }
            // replies until SEARCH_END_DELAY_MS after the last probe
            long end = System.currentTimeMillis() + SEARCH_END_DELAY_MS;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                int sender = ByteUtils.bytesToInt(packet.getAddress().getAddress(), 0);
                for (DeviceInfo device : decodeDevices(sender, data, "")) {
                    callback("onDeviceDiscovered", device);
                }
            }
        } catch (IOException e) {
            // a failed scan ends like any other
        }
        callback("onDeviceSearchEnded");
    }

    /** Parses discovery replies; sender is the replying address, first octet in the low byte. */
    @Implementation
    protected static DeviceInfo[] decodeDevices(int sender, String data, String mac) {
        List<DeviceInfo> devices = new ArrayList<>();
        for (String line : data.split("\n")) {
            if (!line.startsWith("mds=")) {
                continue;
            }
            DeviceInfo device = new DeviceInfo();
            device.ip = Utils.intToIPString(sender);
            device.title = Utils.decodeString(FakeDevice.field(line, "mds"));
            device.id = String.valueOf(FakeDevice.field(line, "id")).toLowerCase();
            device.model = FakeDevice.field(line, "model");
            device.version = Version.version(FakeDevice.field(line, "version"));
            device.bip = FakeDevice.field(line, "ip");
            device.apip = FakeDevice.field(line, "apip");
            device.build = parseLong(FakeDevice.field(line, "build"));
            device.bridged = "1".equals(FakeDevice.field(line, "bridged"));
            device.secured = "1".equals(FakeDevice.field(line, "secured"));
            device.hid_speed = (int) parseLong(FakeDevice.field(line, "hid_speed"));
            device.flags = parseLong(FakeDevice.field(line, "flags"));
            devices.add(device);
        }
        return devices.toArray(new DeviceInfo[0]);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    protected static void streamClientStart(long nativePtr, Object deviceInfo) {
        int linkGeneration = ++generation;
        closeLink();
        DeviceInfo device = new DeviceInfo();
        device.clone((DeviceInfo) deviceInfo);
        current = device;
        FakeDevice.thread("core link " + device.ip, () -> runLink(device, linkGeneration));
    }

    private static void linkCallback(int linkGeneration, String name, Object... args) {
        if (linkGeneration == generation) {
            callback(name, args);
        }
    }

    private static void runLink(DeviceInfo device, int linkGeneration) {
        linkCallback(linkGeneration, "onDeviceStateChanged", StreamClient.DEVICE_STATE_CONNECTING);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(device.ip, FakeDevice.STREAM_PORT), 3000);
            if (linkGeneration != generation) {
                return;
            }
            link = socket;
            send("hello");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("passcode")) {
                    linkCallback(linkGeneration, "onDeviceStateChanged", StreamClient.DEVICE_STATE_AUTHENTICATING_PASSCODE);
                } else if (line.startsWith("video ")) {
                    String[] size = line.split(" ");
                    videoWidth = Integer.parseInt(size[1]);
                    videoHeight = Integer.parseInt(size[2]);
                    if (videoWidth > 0 && videoHeight > 0) {
                        // the decoder reports its size on the main thread, where views may change
                        int w = videoWidth, h = videoHeight;
                        new Handler(Looper.getMainLooper()).post(() -> linkCallback(linkGeneration, "onVideoSizeChanged", w, h));
                        linkCallback(linkGeneration, "onDeviceStateChanged", StreamClient.DEVICE_STATE_CONNECTED);
                    } else {
                        linkCallback(linkGeneration, "onDeviceStateChanged", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
                    }
                }
            }
        } catch (IOException e) {
            // the link failed or Stop closed it
        } finally {
            if (link == socket) {
                link = null;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            linkCallback(linkGeneration, "onDeviceStateChanged", StreamClient.DEVICE_STATE_DISCONNECTED);
        }
    }

    private static void closeLink() {
        Socket socket = link;
        link = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends a line down the link; false when there is none. */
    private static boolean send(String line) {
        Socket socket = link;
        if (socket == null) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            FakeDevice.send(out, line);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void streamClientStop(long nativePtr) {
        closeLink();
    }

    @Implementation
    protected static void streamClientAuthenticate(long nativePtr, String passcode) {
        byte[] random = ByteUtils.randomBytes(16);
        byte[] data = passcode.getBytes(StandardCharsets.UTF_8);
        QSKeys.getKey1(data, random);
        send("auth key=\"" + ByteUtils.bytesToHex(random) + ByteUtils.bytesToHex(data) + "\"");
    }

    @Implementation
    protected static DeviceInfo streamClientGetCurrentDeviceInfo() {
        return current;
    }

    @Implementation
    protected static void streamClientEnqueueInput(long nativePtr, byte[] input, int size) {
        byte[] report = new byte[size];
        System.arraycopy(input, 0, report, 0, size);
        if (send("input " + ByteUtils.bytesToHex(report))) {
            inputsSent++;
        }
    }

    /** A Latin-1 character as a US-layout key press and release; false when it has no key. */
    @Implementation
    protected static boolean sendCharInput(byte character) {
        char c = (char) (character & 0xFF);
        int usage = 0;
        boolean shift = false;
        String plain = "-=[]\\;'`,./", shifted = "_+{}|:\"~<>?", digitsShifted = ")!@#$%^&*(";
        int[] punctuation = {0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
        if (c >= 'a' && c <= 'z') {
            usage = 4 + c - 'a';
        } else if (c >= 'A' && c <= 'Z') {
            usage = 4 + c - 'A';
            shift = true;
        } else if (c >= '1' && c <= '9') {
            usage = 0x1E + c - '1';
        } else if (c == '0') {
            usage = 0x27;
        } else if (c == ' ') {
            usage = 0x2C;
        } else if (c == '\n') {
            usage = 0x28;
        } else if (c == '\t') {
            usage = 0x2B;
        } else if (plain.indexOf(c) >= 0) {
            usage = punctuation[plain.indexOf(c)];
        } else if (shifted.indexOf(c) >= 0) {
            usage = punctuation[shifted.indexOf(c)];
            shift = true;
        } else if (digitsShifted.indexOf(c) >= 0) {
            int i = digitsShifted.indexOf(c);
            usage = i == 0 ? 0x27 : 0x1E + i - 1;
            shift = true;
        }
        if (usage == 0) {
            return false;
        }
        byte[] press = new byte[9];
        press[0] = 0x01;
        press[1] = (byte) (shift ? 0x02 : 0);
        press[3] = (byte) usage;
        streamClientEnqueueInput(1, press, 9);
        byte[] release = new byte[9];
        release[0] = 0x01;
        streamClientEnqueueInput(1, release, 9);
        return true;
    }

    /** A 13-byte pen report: type 3, sub-report 2, tip/barrel/in-range bits, x, y, pressure, tilt. */
    @Implementation
    protected static void fillStylus(Object message, byte[] data) {
        MotionEvent event = (MotionEvent) message;
        data[0] = 0x03;
        data[1] = 0x02;
        int bits = 0x20;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            bits |= 0x01;
        }
        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0) {
            bits |= 0x02;
        }
        data[2] = (byte) bits;
        Utils.shortToBuffer((int) event.getX(), data, 3);
        Utils.shortToBuffer((int) event.getY(), data, 5);
        Utils.shortToBuffer(Math.round(event.getPressure() * 8191), data, 7);
        double tilt = Math.toDegrees(event.getAxisValue(MotionEvent.AXIS_TILT));
        double orientation = event.getAxisValue(MotionEvent.AXIS_ORIENTATION);
        Utils.shortToBuffer(Math.round(tilt * Math.sin(orientation)), data, 9);
        Utils.shortToBuffer(Math.round(-tilt * Math.cos(orientation)), data, 11);
    }

    @Implementation
    protected static void sendWOL(DeviceInfo deviceInfo, int port, String mac, int message) {
        String line = "wol " + port + " " + (mac == null || mac.isEmpty() ? "-" : mac);
        if (!send(line) && deviceInfo != null) {
            // not streaming from it: a short link carries the request
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(deviceInfo.ip, FakeDevice.STREAM_PORT), 3000);
                FakeDevice.send(socket.getOutputStream(), "hello");
                FakeDevice.send(socket.getOutputStream(), line);
                Utils.sleep(200);
            } catch (IOException ignored) {
                // the device is not reachable
            }
        }
    }

    @Implementation
    protected static boolean streamClientWakeUpDevice(long nativePtr) {
        return send("wake");
    }

    @Implementation
    protected static void streamClientRefresh(long nativePtr) {
        send("refresh");
    }

    @Implementation
    protected static boolean streamClientChangeFPS(long nativePtr, int newFps) {
        fps = newFps;
        return send("fps " + newFps);
    }

    @Implementation
    protected static boolean streamClientChangeResolution(long nativePtr, int width, int height, int dpi, int isNew) {
        return send("resolution " + width + " " + height + " " + dpi + " " + isNew);
    }

    @Implementation
    protected static void streamClientSetAllowInput(long nativePtr, boolean allow) {
        send("allow input " + (allow ? 1 : 0));
    }

    @Implementation
    protected static void streamClientSetAllowAudio(long nativePtr, boolean allow) {
        allowAudio = allow;
        send("allow audio " + (allow ? 1 : 0));
    }

    @Implementation
    protected static void streamClientSetAllowVideo(long nativePtr, boolean allow) {
        allowVideo = allow;
        send("allow video " + (allow ? 1 : 0));
    }

    @Implementation
    protected static void streamClientSetAccountInfo(long nativePtr, String accountId, String token) {
        account = accountId;
        send("account " + accountId + " " + token);
    }

    @Implementation
    protected static void streamClientDumpVideoInfo(long nativePtr, String filename) {
        File file = new File(filename);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("device=" + current.id + " ip=" + current.ip + "\n");
            writer.write("size=" + videoWidth + "x" + videoHeight + " fps=" + fps + " render=" + renderMode
                    + " surface=" + surfaceWidth + "x" + surfaceHeight + "\n");
            writer.write("inputs_sent=" + inputsSent + " audio=" + allowAudio + " video=" + allowVideo + "\n");
        } catch (IOException e) {
            return;
        }
        callback("videoInfoDumped");
    }

    @Implementation
    protected static void streamClientSetSurfaceSize(long nativePtr, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Implementation
    protected static void streamClientChangeRenderMode(long nativePtr, int mode, Surface surface) {
        renderMode = mode;
    }

    @Implementation
    protected static void streamClientStartUSBStreamMode(long nativePtr, int mode) {
        // the USB stream has no link to go down; nothing reads the mode
    }
}
