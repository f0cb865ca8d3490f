/*
 * Stand-in for the small network device the app finds, streams from and configures (see
 * shared/stand-ins.md, section 2). One object per loopback address, each with its own name, id,
 * passcode or none, firmware version and build and source state. It answers discovery on UDP
 * 32469, speaks the stream link on TCP 32466, keeping every line it receives there, in order,
 * where the start and the tests read them, answers QSCtl's control protocol on TCP 32465 and takes
 * a firmware upload on TCP 13579 after update_firmware. The Wi-Fi networks it sees come from
 * stubs/networks.txt. Everything listens on its own 127.x address only.
 */
package com.mellaro.stubs;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakeDevice implements Closeable {
    public static final int DISCOVERY_PORT = 32469;
    public static final int STREAM_PORT = 32466;
    public static final int CONTROL_PORT = 32465;
    public static final int FIRMWARE_PORT = 13579;
    static final String DEFAULT_NAME = "MV100";

    public final String ip;
    public final String id;
    public volatile String name;
    public volatile String passcode;
    public volatile String version = "3.2.0.0";
    public volatile long build = 241201120000L;
    public volatile boolean sourceOn;
    public volatile int videoWidth = 1920;
    public volatile int videoHeight = 1080;
    public volatile int hidSpeed = 1;

    // what the control protocol reads and sets; factory settings in factorySettings()
    public volatile String bridgedIp;
    public volatile String hotspotPassword;
    public volatile String country;
    public volatile int channel;
    public volatile String wolMac;
    public volatile int wolPort;
    public volatile boolean autoDisableHotspot;
    public volatile String account;
    public volatile String cloudServer = "";
    public volatile String wireguardConfig;
    public volatile String joinedBssid;
    public volatile String joinedSsid;
    public volatile int reboots = 0;
    public volatile int factoryResets = 0;
    private volatile boolean dumped = false;

    private final List<String> streamLines = new ArrayList<>();
    private final List<String> controlLines = new ArrayList<>();
    private final List<Closeable> servers = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    public FakeDevice(String ip, String id, String name, String passcode, boolean sourceOn) {
        this.ip = ip;
        this.id = id;
        this.name = name;
        this.passcode = passcode == null ? "" : passcode;
        this.sourceOn = sourceOn;
        factorySettings();
    }

    /** Opens the device's ports on its address. */
    public FakeDevice start() throws IOException {
        InetAddress address = InetAddress.getByName(ip);
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        servers.add(discovery);
        thread("discovery " + ip, () -> answerDiscovery(discovery));
        listen(address, STREAM_PORT, this::streamLink);
        listen(address, CONTROL_PORT, this::control);
        return this;
    }

    protected void listen(InetAddress address, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        servers.add(server);
        thread("tcp " + ip + ":" + port, () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    synchronized (clients) {
                        clients.add(socket);
                    }
                    thread("client " + ip + ":" + port, () -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (IOException ignored) {
                            // the link is gone
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    protected interface Handler {
        void handle(Socket socket) throws IOException;
    }

    protected static void thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** True while its ports are open. */
    public boolean isRunning() {
        return !servers.isEmpty() && !((ServerSocket) servers.get(1)).isClosed();
    }

    /** The lines the app sent on the stream link, in order. */
    public List<String> streamLines() {
        synchronized (streamLines) {
            return new ArrayList<>(streamLines);
        }
    }

    /** The commands the app sent on the control port, in order. */
    public List<String> controlLines() {
        synchronized (controlLines) {
            return new ArrayList<>(controlLines);
        }
    }

    public void clearStreamLines() {
        synchronized (streamLines) {
            streamLines.clear();
        }
    }

    /** Bit 0: a source is on; bit 2 (4): Wake-on-LAN offered. */
    public long flags() {
        return (sourceOn ? 1 : 0) | 4;
    }

    /** The discovery reply, in the form QSCtl's scan parser reads. */
    public String discoveryReply() {
        return String.format("mds=\"%s\" id=\"%s\" model=\"MV100\" version=\"%s\" ip=\"%s\" apip=\"%s\" build=\"%d\""
                        + " bridged=\"%d\" secured=\"%d\" hid_speed=\"%d\" flags=\"%d\"",
                ByteUtils.bytesToHex(name.getBytes(StandardCharsets.UTF_8)), id, version, bridgedIp, ip, build,
                "0.0.0.0".equals(bridgedIp) ? 0 : 1, passcode.isEmpty() ? 0 : 1, hidSpeed, flags());
    }

    private void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = discoveryReply().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** True when the key carries this device's passcode, built as QSCtl builds its key. */
    public boolean keyMatches(String key) {
        if (key == null || key.length() < 32 || key.length() % 2 != 0) {
            return false;
        }
        try {
            byte[] random = ByteUtils.hexToBytes(key.substring(0, 32));
            byte[] data = ByteUtils.hexToBytes(key.substring(32));
            QSKeys.getKey1(data, random);
            return passcode.equals(new String(data, StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String field(String line, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private void streamLink(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        boolean authorized = false;
        String line;
        while ((line = in.readLine()) != null) {
            synchronized (streamLines) {
                streamLines.add(line);
            }
            if (line.equals("hello")) {
                authorized = passcode.isEmpty();
                send(out, authorized ? "ok" : "passcode");
                if (authorized) {
                    sendVideo(out);
                }
            } else if (line.startsWith("auth ")) {
                authorized = keyMatches(field(line, "key"));
                send(out, authorized ? "ok" : "passcode");
                if (authorized) {
                    sendVideo(out);
                }
            } else if (line.equals("wake") && authorized) {
                sourceOn = true;
                sendVideo(out);
            }
        }
    }

    private void sendVideo(OutputStream out) throws IOException {
        send(out, sourceOn ? "video " + videoWidth + " " + videoHeight : "video 0 0");
    }

    static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // ------------------------------------------------------------------ control protocol (32465)

    /** One network the device sees, from stubs/networks.txt. */
    static final class Network {
        String ssid, bssid, password, subnet;
        boolean secured;
        int signal, level, channel;
    }

    static List<Network> networks() throws IOException {
        List<Network> list = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "networks.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Network n = new Network();
            n.ssid = f[0];
            n.bssid = f[1];
            n.secured = "1".equals(f[2]);
            n.signal = Integer.parseInt(f[3]);
            n.level = Integer.parseInt(f[4]);
            n.channel = Integer.parseInt(f[5]);
            n.password = f[6];
            n.subnet = f[7];
            list.add(n);
        }
        return list;
    }

    /** The device's own hotspot BSSID, made from its id. */
    public String apBssid() {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            mac.append(i == 0 ? "" : ":").append(id, i, i + 2);
        }
        return mac.toString();
    }

    private static String hex(String text) {
        return ByteUtils.bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unhex(String hex) {
        return hex == null ? "" : new String(ByteUtils.hexToBytes(hex), StandardCharsets.UTF_8);
    }

    private void control(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        String line = in.readLine();
        if (line == null) {
            return;
        }
        if (line.startsWith("get_dump ") && keyMatches(field(line, "key"))) {
            synchronized (controlLines) {
                controlLines.add(line);
            }
            byte[] dump = dumped ? dumpText().getBytes(StandardCharsets.UTF_8) : new byte[0];
            out.write(ByteUtils.intToBytes(dump.length));
            out.write(dump);
            out.flush();
            return;
        }
        String reply = answer(line);
        if (reply != null) {
            send(out, reply);
        }
    }

    /** The reply to one control command, over TCP or Bluetooth; null for those that have none. */
    public String answer(String line) throws IOException {
        synchronized (controlLines) {
            controlLines.add(line);
        }
        String key = field(line, "key");
        String command = line.contains(" key=") ? line.substring(0, line.indexOf(" key=")).trim() : line.trim();
        if (!keyMatches(key)) {
            return "rc=\"2\"";
        }
        return handle(command, line, key);
    }

    private String handle(String command, String line, String key) throws IOException {
        switch (command) {
            case "get device_info":
                return deviceInfo();
            case "set device_info": {
                byte[] random = ByteUtils.hexToBytes(key.substring(0, 32));
                byte[] newPasscode = ByteUtils.hexToBytes(field(line, "device_passcode"));
                QSKeys.getKey3(newPasscode, random);
                name = unhex(field(line, "name"));
                passcode = new String(newPasscode, StandardCharsets.UTF_8);
                hotspotPassword = unhex(field(line, "network_password"));
                country = field(line, "country");
                channel = Integer.parseInt(field(line, "channel"));
                wolMac = field(line, "wol_mac");
                wolPort = Integer.parseInt(field(line, "wol_port"));
                autoDisableHotspot = "1".equals(field(line, "auto_disable_hotspot"));
                return "rc=\"0\"";
            }
            case "get wlan_ap_list": {
                StringBuilder list = new StringBuilder("count=\"" + networks().size() + "\"");
                for (Network n : networks()) {
                    list.append(String.format(" ssid=\"%s\" bssid=\"%s\" secured=\"%d\" signal=\"%d\" signal_level=\"%d\" channel=\"%d\"",
                            hex(n.ssid), n.bssid, n.secured ? 1 : 0, n.signal, n.level, n.channel));
                }
                return list.toString();
            }
            case "scan_network":
                return "rc=\"" + (networks().isEmpty() ? 1 : 0) + "\"";
            case "set access_point":
                return joinNetwork(line);
            case "remove_access_point": {
                String ssid = unhex(field(line, "ssid"));
                if (joinedBssid.equalsIgnoreCase(field(line, "bssid")) || joinedSsid.equals(ssid)) {
                    joinedBssid = "";
                    joinedSsid = "";
                    bridgedIp = "0.0.0.0";
                }
                return "rc=\"0\"";
            }
            case "set hid_speed":
                hidSpeed = Integer.parseInt(field(line, "speed"));
                return "rc=\"0\"";
            case "bind":
                account = field(line, "sn");
                cloudServer = String.valueOf(field(line, "cloud_server"));
                return "rc=\"0\"";
            case "unbind":
                account = "";
                return "rc=\"0\"";
            case "set wireguard": {
                String config = unhex(field(line, "config"));
                // a configuration needs an interface and a peer; an empty one turns WireGuard off
                if (!config.isEmpty() && !(config.contains("[Interface]") && config.contains("[Peer]"))) {
                    return "rc=\"3\"";
                }
                wireguardConfig = config;
                return "rc=\"0\"";
            }
            case "dump_network":
                dumped = true;
                return "rc=\"0\"";
            case "reboot":
                reboots++;
                return null;
            case "factory_reset":
                factoryReset();
                return null;
            case "update_firmware":
                receiveFirmware();
                return null;
            default:
                return "rc=\"1\"";
        }
    }

    private String deviceInfo() {
        byte[] random = ByteUtils.randomBytes(16);
        byte[] code = passcode.getBytes(StandardCharsets.UTF_8);
        QSKeys.getKey2(code, random);
        StringBuilder info = new StringBuilder();
        info.append(String.format("rc=\"0\" id=\"%s\" key=\"%s%s\" name=\"%s\" model=\"MV100\" version=\"%s\" build=\"%d\"",
                id, ByteUtils.bytesToHex(random), ByteUtils.bytesToHex(code), hex(name), version, build));
        info.append(String.format(" ip=\"%s\" apip=\"%s\" apbssid=\"%s\" channel=\"%d\" country=\"%s\" hid_speed=\"%d\"",
                bridgedIp, ip, apBssid(), channel, country, hidSpeed));
        info.append(String.format(" auto_disable_hotspot=\"%d\" wol_port=\"%d\" wireguard=\"%d\"",
                autoDisableHotspot ? 1 : 0, wolPort, wireguardConfig.isEmpty() ? 0 : 1));
        // QSCtl reads only values that are not empty
        if (!hotspotPassword.isEmpty()) info.append(" network_password=\"").append(hex(hotspotPassword)).append('"');
        if (!joinedSsid.isEmpty()) info.append(" ssid=\"").append(hex(joinedSsid)).append("\" bssid=\"").append(joinedBssid).append('"');
        if (!account.isEmpty()) info.append(" account=\"").append(account).append('"');
        if (!wolMac.isEmpty()) info.append(" wol_mac=\"").append(wolMac).append('"');
        return info.toString();
    }

    private String joinNetwork(String line) throws IOException {
        String ssid = unhex(field(line, "ssid"));
        String bssid = field(line, "bssid");
        for (Network n : networks()) {
            if (!n.bssid.equalsIgnoreCase(bssid) && !n.ssid.equals(ssid)) {
                continue;
            }
            if (n.secured && !n.password.equals(unhex(field(line, "password")))) {
                return "rc=\"1\"";
            }
            joinedSsid = n.ssid;
            joinedBssid = n.bssid;
            bridgedIp = "1".equals(field(line, "static")) ? field(line, "ip") : n.subnet + ip.substring(ip.lastIndexOf('.'));
            return "rc=\"0\"";
        }
        return "rc=\"1\"";
    }

    private void factoryReset() {
        factoryResets++;
        name = DEFAULT_NAME;
        passcode = "";
        factorySettings();
    }

    /** The settings a new or reset device has, its name and passcode aside. */
    private void factorySettings() {
        hotspotPassword = "12345678";
        country = "US";
        channel = 6;
        wolMac = "";
        wolPort = 9;
        autoDisableHotspot = false;
        account = "";
        wireguardConfig = "";
        joinedSsid = "";
        joinedBssid = "";
        bridgedIp = "0.0.0.0";
    }

    /** The diagnostics dump: the device's state as text. */
    public String dumpText() {
        return "device " + id + " \"" + name + "\" at " + ip + "\n"
                + "firmware " + version + " build " + build + "\n"
                + "hotspot channel " + channel + " region " + country + "\n"
                + "bridged " + ("0.0.0.0".equals(bridgedIp) ? "no" : "to \"" + joinedSsid + "\" as " + bridgedIp) + "\n"
                + "hid speed " + hidSpeed + ", wireguard " + (wireguardConfig.isEmpty() ? "off" : "on") + "\n";
    }

    // ------------------------------------------------------------------ firmware upload (13579)

    /** The result of the last upload: true when its MD5 matched and its build was taken. */
    public volatile Boolean lastUploadAccepted;

    private void receiveFirmware() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(ip), FIRMWARE_PORT));
        server.setSoTimeout(10000);
        thread("firmware " + ip, () -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[20];
                in.readFully(header);
                int length = ByteUtils.bytesToInt(header, 0);
                byte[] image = new byte[length];
                in.readFully(image);
                byte[] md5 = MessageDigest.getInstance("MD5").digest(image);
                boolean matches = Arrays.equals(md5, Arrays.copyOfRange(header, 4, 20));
                if (matches) {
                    String first = new String(image, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
                    build = Long.parseLong(first.replaceAll("\\D", ""));
                }
                lastUploadAccepted = matches;
            } catch (Exception e) {
                lastUploadAccepted = false;
            }
        });
    }

    @Override
    public void close() {
        for (Closeable server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
