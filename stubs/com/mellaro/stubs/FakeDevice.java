/*
 * Stand-in for the small network device the app finds, streams from and configures (see
 * shared/stand-ins.md, section 2). One object per loopback address, each with its own name, id,
 * passcode or none, firmware version and build and source state. It answers discovery on UDP
 * 32469 and speaks the stream link on TCP 32466, keeping every line it receives there, in order,
 * where the start and the tests read them. Everything listens on its own 127.x address only.
 */
package com.mellaro.stubs;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;

import java.io.BufferedReader;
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakeDevice implements Closeable {
    public static final int DISCOVERY_PORT = 32469;
    public static final int STREAM_PORT = 32466;

    public final String ip;
    public final String id;
    public volatile String name;
    public volatile String passcode;
    public volatile String version = "3.2.0.0";
    public volatile long build = 240601120000L;
    public volatile boolean sourceOn;
    public volatile int videoWidth = 1920;
    public volatile int videoHeight = 1080;
    public volatile String bridgedIp = "0.0.0.0";
    public volatile int hidSpeed = 1;
    public volatile long flags = 0x10;

    private final List<String> streamLines = new ArrayList<>();
    private final List<Closeable> servers = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    public FakeDevice(String ip, String id, String name, String passcode, boolean sourceOn) {
        this.ip = ip;
        this.id = id;
        this.name = name;
        this.passcode = passcode == null ? "" : passcode;
        this.sourceOn = sourceOn;
    }

    /** Opens the device's ports on its address. */
    public FakeDevice start() throws IOException {
        InetAddress address = InetAddress.getByName(ip);
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        servers.add(discovery);
        thread("discovery " + ip, () -> answerDiscovery(discovery));
        listen(address, STREAM_PORT, this::streamLink);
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

    /** The lines the app sent on the stream link, in order. */
    public List<String> streamLines() {
        synchronized (streamLines) {
            return new ArrayList<>(streamLines);
        }
    }

    public void clearStreamLines() {
        synchronized (streamLines) {
            streamLines.clear();
        }
    }

    /** The discovery reply, in the form QSCtl's scan parser reads. */
    public String discoveryReply() {
        return String.format("mds=\"%s\" id=\"%s\" model=\"MV100\" version=\"%s\" ip=\"%s\" apip=\"%s\" build=\"%d\""
                        + " bridged=\"%d\" secured=\"%d\" hid_speed=\"%d\" flags=\"%d\"",
                ByteUtils.bytesToHex(name.getBytes(StandardCharsets.UTF_8)), id, version, bridgedIp, ip, build,
                "0.0.0.0".equals(bridgedIp) ? 0 : 1, passcode.isEmpty() ? 0 : 1, hidSpeed, flags);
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
